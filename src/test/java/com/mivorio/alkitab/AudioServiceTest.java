/*
 * Exercises AudioService under Robolectric the way the pages use it. setUp creates the service
 * with a START intent, takes the service out of its binder and gives it a three-track list. It
 * also registers a local receiver that records every state change and error the service
 * broadcasts. Each test sends play, pause, stop, next and previous intents through startCommand,
 * then advances the main looper with run() so the shadow media player prepares, plays and
 * completes on schedule. assertEvents compares the recorded broadcasts with the expected ones and
 * clears them. The media info provider records each source the player opens, and it makes BAD_URL
 * fail partway through playback.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player driven as the pages drive it: through its binder and the intents they start it with. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix of every extra key the service reads and puts on its broadcasts; the receiver and
	 * play() build their keys from it.
	 */
	private static final String EXTRA = "com.mivorio.alkitab.extra.";
	private static final String FOLDER = "Audio365881/playlist_832659_670689_365881";
	private static final String URL = "http://127.0.0.1:8765/tracks/remote1.mp3";
	private static final String BAD_URL = "http://127.0.0.1:8765/tracks/broken.mp3";
	/**
	 * Every source the shadow player opens lasts LENGTH ms after a 100 ms preparation, so the
	 * completion tests run 100 + LENGTH + 100 ms to get past both.
	 */
	private static final int LENGTH = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	// STATE_CHANGED states and ERROR messages, in the order the pages receive them.
	private final List<String> events = new ArrayList<>();
	/**
	 * Every DataSource the shadow player asks about, in order; the first test reads the last entry
	 * to see which file was actually opened.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Incremented before each startCommand so every command gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		// The provider is called once for each source the service opens; MediaInfo(LENGTH, 100)
		// gives the track's length and its preparation delay in milliseconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 100);
			if (source.equals(DataSource.toDataSource(BAD_URL))) {
				// Only BAD_URL gets an IO error, scheduled 50 ms into playback, so it reaches
				// Playing before it fails.
				info.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
			return info;
		});
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivorio.alkitab.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.alkitab.broadcast.ERROR");
		// An intent's categories must all be in the filter, so adding CATEGORY_DEFAULT lets
		// broadcasts sent with that category match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String state = intent.getStringExtra(EXTRA + "STATE");
				// A broadcast with a STATE extra is a state change, and valueOf throws unless the
				// string names a PlaybackState constant; any other broadcast is recorded as "ERROR
				// " plus its message, e.g. "ERROR Cannot play missing.wav".
				events.add(state != null ? AudioService.PlaybackState.valueOf(state).name()
						: "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter);

		// The same START intent with PLAYER_TYPE 0 both creates and binds the service, as a page's
		// bind does.
		final Intent bind = new Intent("com.mivorio.alkitab.audio.action.START").putExtra(EXTRA + "PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder hands back the service through serviceRef, so the test calls its methods
		// directly.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		// Indices 0 and 1 are assets and index 2 is the remote URL; the tests below rely on these
		// positions.
		service.setPlaylist(list("test", "tone_a.wav", "tone_c.wav", URL));
		service.startPosition = 0;
		service.setAutoResume(false);
	}

	/**
	 * Builds a list whose titles are its file names, with no descriptions, kept in FOLDER and
	 * owned by Activity000; an entry starting with "http" is typed remote and any other is an
	 * asset.
	 */
	private static Playlist list(String id, String... files) {
		final String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			types[i] = files[i].startsWith("http") ? "remote" : "asset";
		}
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
		expander.path = FOLDER;
		expander.ownerClassName = Activity000.class.getName();
		return expander.expand(files, files, new String[0], types).build();
	}

	private void send(String action) {
		// Sends a bare action through onStartCommand with the next start id.
		controller.withIntent(new Intent(action, null, app, AudioService.class)).startCommand(0, ++startId);
	}

	private void play(int index) {
		// The play action carries the track index; the pause tests send the list's current index
		// to show that a paused track resumes rather than restarts.
		controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, ++startId);
	}

	private void run(long millis) {
		// Moves the main looper's clock forward and runs each callback that falls due, such as the
		// end of preparation after 100 ms or completion LENGTH ms after playback starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertEvents(String... expected) {
		// Clearing after the comparison means each call checks only the events since the previous
		// one, and a call with no arguments checks that none arrived.
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}

	@Test
	public void playsAnAssetAndAUrlWithTheirBroadcastsInOrder() throws IOException {
		play(0);
		// 200 ms covers the 100 ms preparation, so both Preparing and Playing have been broadcast.
		run(200);
		assertEvents("Preparing", "Playing");
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertSame(service.getPlaylist().getItem(0), service.getCurrentItem());
		assertEquals(LENGTH, service.getDuration());

		// While playing, the service runs in the foreground; its notification's content intent
		// opens the list's owner class with fromNotification set.
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull("it plays in the foreground", notification);
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Activity000.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Index 2 is the URL; with nothing cached it streams, and its text is the URL because
		// list() uses file names as titles.
		play(2);
		run(200);
		assertEvents("Preparing", "Playing");
		assertTrue(service.isStreaming());
		assertEquals(URL, service.getNowPlayingText());

		// Once the cache holds the url's file, that file plays.
		final AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFileName(URL, "remote1.mp3");
		cache.setDownloaded(URL, true);
		final File file = new File(cache.getFilePath(URL));
		file.getParentFile().mkdirs();
		file.createNewFile();
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		// Stopping and then playing again makes the player open the track anew, and the last
		// recorded source shows that it chose the file.
		send(service.getStopAction());
		play(2);
		run(200);
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
	}

	@Test
	public void pausesAndResumesTheSameTrack() {
		play(1);
		// Preparation ends at 100 ms, so after 500 ms the track has played for about 400 ms and
		// its position is above zero.
		run(500);
		send(service.getPauseAction());
		run(300);
		assertTrue(service.isPaused());
		final int position = service.getCurrentPosition();
		assertTrue(position > 0);
		assertTrue("no longer in the foreground", shadowOf(service).isForegroundStopped());

		// The play button sends the list's current index; the paused track goes on where it was.
		play(service.getPlaylist().getCurrentIndex());
		// run(0) runs only what is already due; with no second Preparing, the track resumes
		// instead of being prepared again.
		run(0);
		assertEvents("Preparing", "Playing", "Paused", "Playing");
		assertTrue("it goes on, not from the start", service.getCurrentPosition() >= position);
	}

	@Test
	public void aPauseWhileTheTrackPreparesHoldsIt() {
		play(1);
		// The pause arrives before the 100 ms preparation ends, so the events go straight from
		// Preparing to Paused, with no Playing until the next play.
		send(service.getPauseAction());
		run(300);
		assertTrue(service.isPaused());
		play(service.getPlaylist().getCurrentIndex());
		run(0);
		assertTrue(service.isPlaying());
		assertEvents("Preparing", "Paused", "Playing");
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		// Completion comes at about 1100 ms; repeating one track prepares index 1 again and leaves
		// the index at 1.
		run(100 + LENGTH + 100);
		assertEvents("Preparing", "Playing", "Preparing", "Playing");
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 2 is the last track, so with ALL_TRACKS its completion wraps around to index 0.
		play(2);
		run(100 + LENGTH + 100);
		assertEvents("Preparing", "Playing", "Preparing", "Playing");
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(1);
		// 2300 ms covers track 1 and then track 2; with repeat off, the end of the last track
		// stops playback and leaves the index at 2.
		run(100 + LENGTH + 100 + LENGTH + 100);
		assertEvents("Preparing", "Playing", "Preparing", "Playing", "Stopped");
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousMoveOn() {
		// Next and previous move even while one track repeats, and each move prepares its track
		// again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		run(200);
		send(service.getNextAction());
		run(200);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
		send(service.getPreviousAction());
		run(200);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEvents("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing");
	}

	@Test
	public void anUnplayableSourceEndsInAnError() {
		// The asset fails before it plays, while BAD_URL plays and then hits its error 50 ms in;
		// either way the service ends stopped with position -1.
		service.setPlaylist(list("test", "missing.wav", BAD_URL));
		play(0);
		run(200);
		assertEvents("Preparing", "Stopped", "ERROR Cannot play missing.wav");

		play(1);
		run(200);
		assertEvents("Preparing", "Playing", "Stopped", "ERROR Cannot play " + BAD_URL);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void aPlayForAnotherListLoadsItFirst() {
		// The PLAY intent names a list id other than the current one, together with the manager's
		// prefix, a title and a PendingIntent that starts the manager's load.
		final Intent load = new Intent("load").setClassName(app, "com.mivorio.alkitab.Audio365881_PlaylistManager");
		final String prefix = "com.mivorio.alkitab.Audio365881.PlaylistManager.";
		final Intent restore = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", "other")
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", prefix)
				.putExtra(EXTRA + "TITLE", "Tone C")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		// The service fires the load intent and shows the TITLE extra while it waits for the list.
		controller.withIntent(restore).startCommand(0, ++startId);
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertEquals("Tone C", service.getNowPlayingText());

		// A list with another id is not the one asked for.
		AudioService.onPlaylistLoaded(list("third", "tone_a.wav"));
		final Playlist other = list("other", "tone_a.wav", "tone_c.wav");
		AudioService.onPlaylistLoaded(other);
		run(200);
		assertSame(other, service.getPlaylist());
		assertSame(other.getItem(1), service.getCurrentItem());
		assertEvents("Preparing", "Playing");

		// When the manager can't load the list, nothing plays.
		controller.withIntent(restore.putExtra(EXTRA + "PLAYLIST_ID", "gone")).startCommand(0, ++startId);
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		run(0);
		AudioService.onPlaylistLoaded(list("gone", "tone_a.wav"));
		run(200);
		assertSame(other, service.getPlaylist());
		assertEvents();
	}
}
