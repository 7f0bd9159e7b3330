/*
 * Checks the background tasks that read track information. MetadataFetchTask is run against a live
 * stream host, a plain web page and a closed port, while AssetInfoTask and StreamMetadataTask read
 * tags that Robolectric's media retriever is primed with. Each task is executed, then finish waits
 * for its background work and drains the main looper, so the listener callbacks run before the
 * asserts. Callbacks append strings to heard, so a single list comparison checks both which
 * callbacks fired and in what order.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.mivorio.alkitab.stubs.StreamHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> heard = new ArrayList<String>();

	/** Waits for an executed task's background work, then runs its main-thread callback. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until the background work ends and rethrows its failure; the main-thread
		// callback was only posted, so idling the looper is what runs it.
		task.get();
		ShadowLooper.idleMainLooper();
	}

	private final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
		@Override
		public void onTrackInfoReady(String title, String artist, String album, String year) {
			// A tag that is absent arrives as null and is joined as the text null, as the remote
			// case expects.
			heard.add(title + "|" + artist + "|" + album + "|" + year);
		}

		@Override
		public void onTrackInfoFailed() {
			heard.add("failed");
		}
	};

	private final MetadataFetchTask.DownloadListener downloadListener = new MetadataFetchTask.DownloadListener() {
		@Override
		public void onDownloadComplete(DownloadResult result) {
			heard.add("complete");
		}

		@Override
		public void onDownloadFailed(String url, int code) {
			// The code comes before the url, giving strings such as "-3 " followed by the page
			// url.
			heard.add(code + " " + url);
		}
	};

	@Test
	public void liveStreamStatusIsReadFromTheHostsStatusPage() throws Exception {
		// A 4000-byte file named like a track is the only file in the host's folder, and its name
		// is expected back as the stream's song title.
		Files.write(folder.newFile("Psalm 23, read.mp3").toPath(), new byte[4000]);
		StreamHost host = new StreamHost(folder.getRoot(), 0);
		List<InputStream> listeners = new ArrayList<InputStream>();
		try {
			// Two connections to /live each read one byte, so the host has counted both listeners
			// before the status is fetched; they stay open until the finally block.
			for (int i = 0; i < 2; i++) {
				InputStream live = new URL("http://127.0.0.1:" + host.getPort() + "/live").openStream();
				assertTrue(live.read() >= 0);
				listeners.add(live);
			}
			// A one-element array lets the anonymous listener hand out its result, because a local
			// captured by an inner class must be effectively final.
			final DownloadResult[] result = new DownloadResult[1];
			finish(new MetadataFetchTask(new MetadataFetchTask.Listener() {
				@Override
				public void onMetadataFetched(DownloadResult r) {
					result[0] = r;
				}

				@Override
				public void onMetadataFailed() {
					heard.add("failed");
				}
			}).execute("http://127.0.0.1:" + host.getPort() + "/live"));

			DownloadResult r = result[0];
			// An empty heard proves onMetadataFailed was not called.
			assertEquals(Collections.emptyList(), heard);
			// With the two open connections, the expected values are online 1, current 2, unique 1
			// and peak 2, while the maximum and bitrate equal the host's constants.
			assertArrayEquals(new int[] { 1, 2, 1, 2, StreamHost.MAX_LISTENERS, StreamHost.BITRATE },
				new int[] { r.online, r.currentListeners, r.uniqueListeners, r.peakListeners,
					r.maxListeners, r.bitrate });
			assertEquals("Psalm 23, read.mp3", r.getSongTitle());
		} finally {
			for (InputStream live : listeners) {
				live.close();
			}
			host.stop();
		}
	}

	@Test
	public void aPageThatIsNoStatusPageAndAClosedPortFailWithTheirCodes() throws Exception {
		// A server that answers every path with an ordinary HTML page, standing for a site that
		// serves no stream status.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		site.start();
		int closedPort;
		// Binding port 0 and closing at once yields a port that was free a moment ago and now has
		// no listener, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		String page = "http://127.0.0.1:" + site.getAddress().getPort() + "/stream";
		String closed = "http://127.0.0.1:" + closedPort + "/stream";
		try {
			// The two fetches run one after the other, so heard keeps their order.
			finish(new MetadataFetchTask(downloadListener).execute(page));
			finish(new MetadataFetchTask(downloadListener).execute(closed));
		} finally {
			site.stop(0);
		}
		// A reachable page that is not a status page reports -3, and a refused connection reports
		// -1, each together with the url that was asked for.
		assertEquals(List.of("-3 " + page, "-1 " + closed), heard);
	}

	@Test
	public void tagsOfAnAssetAndOfARemoteFileReachTheListener() throws Exception {
		File file = folder.newFile("track.mp3");
		Files.write(file.toPath(), new byte[1000]);
		// The descriptor covers bytes 100 to 899 of the 1000-byte file; the primed tags are found
		// only if the task sets its data source with this same descriptor, offset and length.
		AssetFileDescriptor afd = new AssetFileDescriptor(
			ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 800);
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 100, 800);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Psalm 1");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// The retriever answers from tags primed under this url, so nothing has to listen on the
		// port.
		String remote = "http://127.0.0.1:8765/tracks/psalm2.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Psalm 2");
		String broken = "http://127.0.0.1:8765/tracks/broken.mp3";
		// Setting this url as the data source throws, which the task must report through
		// onTrackInfoFailed.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
			new IllegalArgumentException("no such file"));

		finish(new AssetInfoTask(tagListener).execute(afd));
		finish(new StreamMetadataTask(tagListener).execute(remote));
		finish(new StreamMetadataTask(tagListener).execute(broken));

		// Only the title was primed for the remote url, so its other three tags are null; the
		// broken url ends in failed.
		assertEquals(List.of("Psalm 1|Reader|Psalms|2001", "Psalm 2|null|null|null", "failed"), heard);
	}
}
