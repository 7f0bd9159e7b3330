/*
 * Drives SetRingtoneService with the same intent the playlist page sends, then checks each outcome
 * against a recording media store. setUp installs MediaProvider under MediaStore.AUTHORITY and
 * registers a local receiver that collects the service's RINGTONE_SET and ERROR answers.
 * setAsSound builds one request, runs onHandleIntent on the test thread and then drains the main
 * looper, so broadcasts and toasts arrive before the asserts. The four tests cover a bundled
 * asset, a missing asset, a track downloaded over HTTP and a remote track already present in the
 * audio cache.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Asset folder that the tracks are read from; the remote test also reads its expected bytes
	 * from here, so tone_c.wav must exist in it and no_such_tone.wav must not.
	 */
	private static final String FOLDER = "Audio365881/playlist_832659_670689_365881";

	/** The device's media store: it keeps each inserted row's values so getType can answer. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Row n of the store is rows.get(n - 1): insert returns the list size as the id, so ids
		 * start at 1, and the tests turn a sound URI back into its row with parseId minus one.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public String getType(Uri uri) {
			// Example: the first insert returns an id of 1, so getType on that URI reads the MIME
			// type of rows.get(0); an id that was never returned by insert throws
			// IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;
	private MediaProvider media;
	/**
	 * Every answer the service broadcasts, in arrival order; JUnit makes a new test instance per
	 * test, so each test starts with an empty list.
	 */
	private final List<Intent> answers = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// Registering the provider under the media authority sends the service's inserts into
		// MediaStore URIs to media, where the tests can read the stored values back.
		media = Robolectric.buildContentProvider(MediaProvider.class).create(info).get();
		// These literals must equal SetRingtoneService.RINGTONE_SET and ERROR, which the tests
		// compare actions against, or no answer would be caught.
		IntentFilter filter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { answers.add(intent); }
		}, filter);
	}

	/** The intent Audio365881.setTrackAsSound sends. */
	private void setAsSound(AudioItem item, int ringtoneType) {
		Intent svc = new Intent(app, SetRingtoneService.class);
		svc.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
		svc.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		svc.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		// onHandleIntent is called directly, so the work runs synchronously on the test thread
		// instead of on the IntentService worker; idling the main looper afterwards delivers the
		// local broadcasts posted there.
		SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, svc).create().get();
		service.onHandleIntent(svc);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void assetBecomesTheDefaultRingtone() {
		setAsSound(new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, answers.size());
		assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
		// The default ringtone setting must now point into the media store, and its id selects the
		// row whose ringtone flag and file path are checked.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertEquals(MediaStore.AUTHORITY, ringtone.getAuthority());
		ContentValues row = media.rows.get((int) ContentUris.parseId(ringtone) - 1);
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("/Ringtones/tone_a.wav"));
		// The expected toast is sound_set filled with the track title and the display name of the
		// chosen type.
		assertEquals(app.getString(R.string.sound_set, "Tone A", app.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingAssetEndsInError() {
		// The asset does not exist in FOLDER, so the copy fails; asking for TYPE_ALARM makes the
		// error message name the alarm sound.
		setAsSound(new AudioItem("no_such_tone.wav", "Tone A", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

		assertEquals(1, answers.size());
		assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
		assertTrue(answers.get(0).getStringExtra(SetRingtoneService.MESSAGE).contains(app.getString(R.string.alarm_sound)));
		// A failed copy leaves the alarm default unset and inserts no row.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(media.rows.isEmpty());
	}

	@Test
	public void remoteTrackIsDownloadedAsTheNotificationSound() throws Exception {
		byte[] audio;
		// The expected bytes come from the asset folder, so the downloaded file can be compared
		// byte for byte.
		try (InputStream in = app.getAssets().open(FOLDER + "/tone_c.wav")) {
			audio = in.readAllBytes();
		}
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone_c.wav", exchange -> {
			// Passing the exact length sends a fixed Content-Length body rather than a chunked
			// one.
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_c.wav";
			setAsSound(new AudioItem(url, "Tone C", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// Stopping the server here is fine because setAsSound has already finished the
			// download synchronously.
			server.stop(0);
		}

		assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		File file = new File(media.rows.get((int) ContentUris.parseId(sound) - 1).getAsString(MediaStore.MediaColumns.DATA));
		// The stored notification sound must sit directly in a folder named Notifications.
		assertEquals("Notifications", file.getParentFile().getName());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cachedTrackIsTakenFromTheCacheWithoutADownload() throws Exception {
		// Nothing listens on the url's port, so only the cached copy can give the bytes.
		String url = "http://127.0.0.1:9/tone_a.wav";
		// The bytes are placed at the path AudioCacheMap.EMPTY gives for this url, so the test
		// passes only if the service reads that cached path instead of downloading.
		File cached = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.makeFileName(url));
		cached.getParentFile().mkdirs();
		// Arbitrary bytes; the exact comparison below means the service must copy the cached file
		// unchanged.
		byte[] audio = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		Files.write(cached.toPath(), audio);

		setAsSound(new AudioItem(url, "Tone A", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);

		assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		File file = new File(media.rows.get((int) ContentUris.parseId(sound) - 1).getAsString(MediaStore.MediaColumns.DATA));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
	}
}
