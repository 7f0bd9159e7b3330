/*
 * Drives AudioCacheService through the intents pages send it, against a local HTTP server that
 * returns a 40000-byte track, an HTML page or a 404. Started services are only recorded, so
 * runStartedServices runs the four worker classes on each recorded intent and returns any other.
 * Each test starts its own cache through startCache, which keeps the controller so stop can
 * destroy it. The tests cover download with autoplay and a repeat download, the two error replies,
 * delete, and saving and reloading the cache map.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The offline cache, driven through the intents the pages send to AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String PREFIX = "com.mivorio.alkitab.";
	/**
	 * Every path except the HTML page returns these bytes, filled with 7 before each test, so the
	 * stored file is compared with non-zero content.
	 */
	private static final byte[] TRACK = new byte[40000];
	/**
	 * Started intents for these classes are run; any other started intent is handed back to the
	 * test.
	 */
	private static final List<Class<? extends IntentService>> WORKERS = Arrays.asList(
			FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
	private HttpServer server;

	@Before
	public void serveTracks() throws Exception {
		Arrays.fill(TRACK, (byte) 7);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /page.mp3 answers HTML typed text/html, and /missing.mp3 a 404 that still carries
			// the track bytes, so that error can only come from the status code. Any other path
			// gets the track as audio/mpeg.
			byte[] body = path.equals("/page.mp3") ? "<html>sign in</html>".getBytes() : TRACK;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Robolectric's external storage starts out removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deletes run at once instead of on AsyncTask's threads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop() {
		for (ServiceController<AudioCacheService> controller : started) controller.destroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService startCache() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		started.add(controller);
		return controller.get();
	}

	private static Intent cacheIntent(String action, String uri) {
		// uri is null for the save and load actions, which name a file through another extra
		// instead.
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null,
				RuntimeEnvironment.getApplication(), AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		return intent;
	}

	/**
	 * Robolectric only records started services: this runs the cache's workers on the recorded
	 * intents, delivering their broadcasts, and returns the other intents.
	 */
	private List<Intent> runStartedServices() {
		List<Intent> others = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> worker = null;
			for (Class<? extends IntentService> c : WORKERS) {
				// Matched by class name against the intent's component; with no match, worker
				// stays null.
				if (c.getName().equals(next.getComponent().getClassName())) worker = c;
			}
			if (worker != null) {
				// Each worker is created, handles the one intent and is destroyed.
				Robolectric.buildIntentService(worker, next).create().handleIntent().destroy();
			} else {
				others.add(next);
			}
			// Broadcasts from the worker reach the cache here, and the cache may start the next
			// worker, which the loop then takes.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return others;
	}

	private List<Intent> listen(String broadcast) {
		final List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast." + broadcast);
		// With the default category in the filter, broadcasts sent with that category still match;
		// the receiver is never unregistered and records every match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	private File download(AudioCacheService cache, String uri) {
		// startId 1; the file path is read only after the workers have run.
		cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
		runStartedServices();
		return new File(cache.getFilePath(uri));
	}

	@Test
	public void downloadStoresTheTrackPlaysItAndThenAnswersAlreadyInCache() throws Exception {
		AudioCacheService cache = startCache();
		String uri = url("/track.mp3");
		// As a page's "download and play" sends it when it holds no binder.
		Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService");
		Intent download = cacheIntent("DOWNLOAD", uri);
		download.putExtra(PREFIX + "extra.AUTOPLAY", true);
		// The request code comes from IdGenerator so this PendingIntent is not merged with another
		// for the same intent.
		download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), play, 0));
		cache.onStartCommand(download, 0, 1);
		List<Intent> others = runStartedServices();

		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertTrue(cache.isCached(uri));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		// The only start that is not a worker is the autoplay PLAY intent.
		assertEquals(1, others.size());
		assertEquals(PREFIX + "audio.action.PLAY", others.get(0).getAction());

		List<Intent> already = listen("ALREADY_IN_CACHE");
		// A second download of a cached uri starts no worker and only broadcasts ALREADY_IN_CACHE.
		cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
		assertTrue("no second download", runStartedServices().isEmpty());
		// runStartedServices idles only after an intent it handled; with none started, this idle
		// is what delivers the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, already.size());
		assertEquals(uri, already.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
		// The cache must have left the foreground, so no download notification remains.
		assertTrue("no download notification is left", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anHtmlReplyOrAMissingFileEndsInError() {
		AudioCacheService cache = startCache();
		// The path doubles as the assertion message, so a failure names the reply.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			String uri = url(path);
			File file = download(cache, uri);
			assertEquals(path, CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(path, cache.isCached(uri));
			assertFalse(path, file.exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() {
		AudioCacheService cache = startCache();
		String uri = url("/track.mp3");
		File file = download(cache, uri);
		assertTrue(file.exists());

		// Delete runs at once under the inline executor; the idle delivers anything it posted.
		cache.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void theCacheMapSurvivesSaveAndLoad() {
		AudioCacheService first = startCache();
		String uri = url("/track.mp3");
		File file = download(first, uri);
		Intent save = cacheIntent("SAVE_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat");
		first.onStartCommand(save, 0, 2);
		runStartedServices();
		// A new process starts with no maps in memory.
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		AudioCacheService second = startCache();
		Intent load = cacheIntent("LOAD_CACHE", null).putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat");
		second.onStartCommand(load, 0, 1);
		runStartedServices();
		// As a page does on binding.
		second.selectFile("audio_cache.dat");
		assertTrue(second.isCached(uri));
		// The path matches the first cache's, so the loaded entry points at the same downloaded
		// file.
		assertEquals(file.getPath(), second.getFilePath(uri));
	}
}
