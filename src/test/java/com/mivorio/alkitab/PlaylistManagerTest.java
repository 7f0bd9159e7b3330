/*
 * Drives Audio365881_PlaylistManager as an IntentService, one intent at a time. handle() builds
 * the service with an intent, runs it on the test thread, idles the main looper so local
 * broadcasts arrive, and returns the last broadcast the receiver from listen() recorded. The
 * manager keeps its list in a static slot set with setCurrentPlaylist; SAVE and EXPAND read that
 * slot, so listen() empties it before each test. EXPAND fetches an RSS feed from a local
 * HttpServer on TrackPort.PORT. Cancelling is tested both before any work starts and while the
 * feed server holds a download open.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio365881_PlaylistManager driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the manager's actions and broadcasts; broadcast() strips its "broadcast." form to
	 * leave a short name.
	 */
	private static final String P = "com.mivorio.alkitab.Audio365881.PlaylistManager.";
	/**
	 * Extras use their own prefix, without the page's name.
	 */
	private static final String E = "com.mivorio.alkitab.PlaylistManager.extra.";
	/**
	 * The file that LOAD reads and that SAVE, and EXPAND after expanding, write.
	 */
	private static final String FILE = "Audio365881_playlist.json";
	/**
	 * The list's folder, which the manager also reports as PLAYLIST_ID.
	 */
	private static final String PATH = "Audio365881/playlist_832659_670689_365881";
	// The screen's arrays point their feed at this port on localhost.
	private static final int FEED_PORT = TrackPort.PORT;

	private Application app;
	/**
	 * Every matching broadcast, in order of arrival; handle() clears it first.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(P + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// An empty slot means no list from an earlier test can be saved or found.
		Audio365881_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action) {
		return new Intent(P + "action." + action, null, app, Audio365881_PlaylistManager.class);
	}

	private Intent loadIntent(long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra(E + "FILENAME", FILE);
		// A saved file older than this age is reported STALE rather than loaded.
		intent.putExtra(E + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** As the screen's expandPlaylist: the skeleton goes into the static slot first. */
	private Intent expandIntent() {
		// The skeleton has a path, AUTOMATIC expand mode and an owner but no tracks; EXPAND fills
		// it from the four resource arrays.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.path = PATH;
		skeleton.expandMode = Playlist.ExpandMode.AUTOMATIC;
		skeleton.ownerClassName = "com.mivorio.alkitab.Audio365881";
		Audio365881_PlaylistManager.setCurrentPlaylist(skeleton.build());
		Intent intent = intent("EXPAND");
		intent.putExtra(E + "FILES_RES_ID", R.array.Audio365881_track_files);
		intent.putExtra(E + "TITLES_RES_ID", R.array.Audio365881_track_titles);
		intent.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio365881_track_descriptions);
		intent.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio365881_track_types);
		intent.putExtra(E + "FILENAME", FILE);
		// Makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
		intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent saveIntent(Playlist playlist) {
		// SAVE writes whatever list sits in the slot.
		Audio365881_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = intent("SAVE");
		intent.putExtra(E + "FILENAME", FILE);
		return intent;
	}

	/** Runs one intent on the service and returns the broadcast it ended with. */
	private Intent handle(Intent intent) {
		received.clear();
		// handleIntent runs onHandleIntent on the test thread; the broadcasts are posted to the
		// main looper, which the idle then runs.
		Robolectric.buildIntentService(Audio365881_PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Throws IndexOutOfBoundsException if the intent ended with no broadcast.
		return received.get(received.size() - 1);
	}

	private static String broadcast(Intent intent) {
		// For example, P + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
		return intent.getAction().substring((P + "broadcast.").length());
	}

	private static HttpServer feedServer(String feed) throws Exception {
		HttpServer server = TrackPort.take(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", FEED_PORT), 0));
		server.createContext("/feed.xml", exchange -> {
			byte[] body = feed.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Three items, where the middle one has no enclosure; the expand test expects only the two
	 * episodes with audio to become tracks.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://localhost:8765/tracks/ep1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://localhost:8765/tracks/ep2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	@Test
	public void saveThenLoadGivesTheListBackWhileFreshOnly() throws Exception {
		// Before anything is saved, LOAD reports NOT_FOUND.
		Intent missing = handle(loadIntent(86400000L));
		assertEquals("PLAYLIST_NOT_LOADED", broadcast(missing));
		assertEquals("NOT_FOUND", missing.getStringExtra(E + "STATUS"));

		// One track of each type: an asset, a remote file and a live stream.
		Playlist saved = new Playlist.PlaylistExpander(PATH, "Tones").expand(
				new String[] { "tone_a.wav", "http://localhost:8765/tracks/remote1.mp3", "http://localhost:8765/live" },
				new String[] { "A", "Remote", "Live" }, new String[] { "a", "r", "l" },
				new String[] { "asset", "remote", "live" }).build();
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Shuffled, repeating all tracks and moved to index 2, so the load must keep the order,
		// the modes and the index.
		saved.shuffle();
		saved.setCurrentIndex(2);
		assertEquals("PLAYLIST_SAVED", broadcast(handle(saveIntent(saved))));

		// With the slot emptied, the list that comes back can only have been read from the file.
		Audio365881_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle(loadIntent(86400000L));
		assertEquals("PLAYLIST_LOADED", broadcast(loaded));
		assertEquals(PATH, loaded.getStringExtra(E + "PLAYLIST_ID"));
		Playlist back = Audio365881_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, back);
		assertTrue(back.isSamePlaylist(saved));
		assertTrue("same tracks in the same shuffle order", back.hasSameOrder(saved));
		assertEquals(PATH, back.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals(2, back.getCurrentIndex());
		assertTrue(back.getItem(0).isAsset());
		assertTrue(back.getItem(2).type.isLiveStream());
		assertEquals("r", back.getItem(1).description);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE.
		Thread.sleep(5);
		Intent stale = handle(loadIntent(1));
		assertEquals("PLAYLIST_NOT_LOADED", broadcast(stale));
		assertEquals("STALE", stale.getStringExtra(E + "STATUS"));
	}

	@Test
	public void expandFetchesTheFeedAndSavesTheList() throws Exception {
		// The server runs only while the intent is handled and is stopped in finally even if
		// handling throws.
		HttpServer server = feedServer(FEED);
		try {
			received.clear();
			Robolectric.buildIntentService(Audio365881_PlaylistManager.class, expandIntent()).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		// Expanding broadcasts first and saving second, both with the list's path as its id.
		assertEquals("PLAYLIST_EXPANDED", broadcast(received.get(0)));
		assertEquals(PATH, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
		assertEquals("saved after expanding", "PLAYLIST_SAVED", broadcast(received.get(1)));

		Playlist expanded = Audio365881_PlaylistManager.getCurrentPlaylist();
		assertEquals(PATH, expanded.folder);
		// Two assets, a remote file, a live stream, then the feed's two episodes with audio.
		assertEquals(6, expanded.size());
		assertTrue(expanded.getItem(1).isAsset());
		assertTrue(expanded.getItem(2).isDownloadable());
		assertTrue(expanded.getItem(3).type.isLiveStream());
		AudioItem episode = expanded.getItem(5);
		assertEquals("http://localhost:8765/tracks/ep2.mp3", episode.uri);
		assertEquals("Episode 2", episode.title);
		assertEquals("Second", episode.description);
		assertTrue(episode.isDownloadable());
		// The outcome is also stored, and readStatus reads it back.
		assertEquals(PlaylistStatus.SAVED, Audio365881_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandReportsAnErrorWhenTheFeedCannotBeFetched() throws Exception {
		// nothing listens on the feed's port once the probe is closed
		TrackPort.take(() -> new ServerSocket(FEED_PORT)).close();
		// The refused fetch ends in an ERROR broadcast with ERROR_EXPANDING, and the same status
		// is stored.
		Intent error = handle(expandIntent());
		assertEquals("ERROR", broadcast(error));
		assertEquals("ERROR_EXPANDING", error.getStringExtra(E + "STATUS"));
		assertEquals(PATH, error.getStringExtra(E + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio365881_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsALoadAndAFeedDownloadUnderWay() throws Exception {
		// One manager instance gets CANCEL through onStartCommand, outside its queue; the test
		// expects both the load and the expand handled after it to end cancelled.
		Audio365881_PlaylistManager manager = Robolectric.buildIntentService(Audio365881_PlaylistManager.class)
				.create().get();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		received.clear();
		manager.onHandleIntent(loadIntent(86400000L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR", broadcast(received.get(0)));
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(E + "STATUS"));
		received.clear();
		manager.onHandleIntent(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The cancelled expand sends exactly one broadcast, with no ERROR after it.
		assertEquals("one cancel, no error after it", 1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(E + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio365881_PlaylistManager.readStatus(app));

		// A feed that never answers: the cancel must break off the download.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = feedServer(FEED);
		server.removeContext("/feed.xml");
		server.createContext("/feed.xml", exchange -> {
			asked.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		try {
			Audio365881_PlaylistManager expanding = Robolectric
					.buildIntentService(Audio365881_PlaylistManager.class).create().get();
			Intent expand = expandIntent();
			// onHandleIntent blocks on the download, so it runs on its own thread while the test
			// thread waits for the request and then sends CANCEL.
			Thread worker = new Thread(() -> expanding.onHandleIntent(expand));
			worker.start();
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			received.clear();
			expanding.onStartCommand(intent("CANCEL"), 0, 1);
			// If the worker is still alive after 5 s, the cancel did not break off the download;
			// finally releases the handler and stops the server either way.
			worker.join(5000);
			assertFalse("the cancel ended the download", worker.isAlive());
		} finally {
			release.countDown();
			server.stop(0);
		}
		// Broadcasts posted from the worker thread are delivered by idling the main looper here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(E + "STATUS"));
		// The skeleton had no tracks, so a size of 0 shows that the cancelled expand left no
		// partial list in the slot.
		assertEquals("the skeleton stays in the slot", 0, Audio365881_PlaylistManager.getCurrentPlaylist().size());
	}
}
