/*
 * Two threads share this service's state. onStartCommand runs on the main thread for every intent
 * before it is queued, records each download uri in queuedUris and routes a cancel, while
 * onHandleIntent runs the queued requests one by one on the worker thread. A cancel for the
 * running uri trips its CancelFlag, and one for a queued uri is marked in cancelledUris for the
 * worker to find before it starts. Compound checks on these fields in both threads hold the lock
 * of cancelledUris. An existing target counts as done unless OVERWRITE is set, and bytes reach
 * TO_PATH only by renaming a finished side file.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads the track at FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. A
 * reply whose type is among UNACCEPTABLE_MIME_TYPES (an error page, say) is refused. The CANCEL
 * action stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.alkitab.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.alkitab.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Set together under the cancelledUris lock and cleared in finally; volatile because the main
	 * thread reads them.
	 */
	private volatile String currentUri;
	private volatile Cancellable currentCancel;
	/**
	 * Holds only uris that were queued when their cancel came, so a late cancel for a finished uri
	 * cannot cancel a later request for it.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> queuedUris = Collections.synchronizedList(new ArrayList<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/** Cancels arrive here on the main thread, while onHandleIntent may be busy with the download. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel intents still go on to super and reach onHandleIntent, which drops them.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
			synchronized (cancelledUris) {
				Cancellable cancel = currentCancel;
				// The running download stops at its next buffer; a cancel for a uri neither
				// running nor queued does nothing.
				if (uri != null && uri.equals(currentUri) && cancel != null) {
					cancel.cancel();
				} else if (uri != null && queuedUris.contains(uri)) {
					cancelledUris.add(uri);
				}
			}
		} else if (intent != null) {
			String uri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
			// Added before super queues the intent, so the worker's later remove always finds it.
			if (uri != null) queuedUris.add(uri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.alkitab.extra.TO_PATH");
		if (uri == null || toPath == null) {
			queuedUris.remove(uri);
			broadcast("ERROR", intent, null);
			return;
		}
		synchronized (cancelledUris) {
			if (cancelledUris.remove(uri)) {
				queuedUris.remove(uri);
				broadcast("CANCELLED", intent, null);
				return;
			}
		}
		File target = new File(toPath);
		// With OVERWRITE absent or false, an existing file is reported as DOWNLOADED without any
		// network use.
		if (target.exists() && !intent.getBooleanExtra("com.mivorio.alkitab.extra.OVERWRITE", false)) {
			queuedUris.remove(uri);
			cancelledUris.remove(uri);
			broadcast("DOWNLOADED", intent, null);
			return;
		}
		Cancellable cancel = new CancelFlag();
		// Moving the uri from queued to current under the lock means a cancel arriving meanwhile
		// either marks cancelledUris, caught on the next line, or finds currentCancel.
		synchronized (cancelledUris) {
			queuedUris.remove(uri);
			if (cancelledUris.remove(uri)) cancel.cancel();
			currentCancel = cancel;
			currentUri = uri;
		}
		// The bytes go to a side file that is renamed when complete, so TO_PATH never holds part
		// of a track.
		File part = new File(toPath + ".part");
		try {
			broadcast("DOWNLOADING", intent, null);
			String error = download(intent, uri, part, cancel);
			// Checked before the error because a cancelled read loop returns null, leaving an
			// incomplete side file.
			if (cancel.isCancelled()) {
				part.delete();
				broadcast("CANCELLED", intent, null);
			} else if (error != null) {
				part.delete();
				broadcast("ERROR", intent, error);
			} else if (!part.renameTo(target)) {
				part.delete();
				broadcast("ERROR", intent, "cannot write " + toPath);
			} else {
				broadcast("DOWNLOADED", intent, null);
			}
		} catch (IOException e) {
			part.delete();
			broadcast("ERROR", intent, e.toString());
		} finally {
			// From here a cancel for this uri finds it neither running nor queued and is dropped.
			currentUri = null;
			currentCancel = null;
		}
	}

	/** Fetches uri into part; returns why the reply was refused, or null. */
	private String download(Intent intent, String uri, File part, Cancellable cancel) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.mivorio.alkitab.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Refusals come back as messages rather than exceptions, so the caller sends them as
			// ERROR_MESSAGE.
			if (code != HttpURLConnection.HTTP_OK) return "HTTP " + code + " for " + uri;
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.alkitab.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Parameters and case are dropped before comparing, e.g. "Text/HTML;
				// charset=utf-8" becomes "text/html".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				for (String refused : unacceptable) {
					if (mime.equals(refused.toLowerCase(Locale.ROOT))) return "unacceptable type " + mime + " for " + uri;
				}
			}
			File dir = part.getParentFile();
			if (dir != null) dir.mkdirs();
			// An unknown length (-1) becomes 0, so receivers see TOTAL_BYTES 0 when the size is
			// not known.
			long total = Math.max(0, connection.getContentLengthLong());
			long done = 0;
			// Starting at 0 makes the first chunk always report; later reports come at least 500
			// ms apart.
			long lastReport = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				int n;
				// The flag is checked only between reads, so a read stalled on the network can
				// delay a cancel up to the 30 s read timeout.
				while (!cancel.isCancelled() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastReport >= PROGRESS_INTERVAL_MS) {
						lastReport = now;
						Intent progress = broadcastIntent("PROGRESS", intent);
						progress.putExtra("com.mivorio.alkitab.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.mivorio.alkitab.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			return null;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Every broadcast carries the request's FROM_URI, TO_PATH and file name, so receivers can tell
	 * which download it concerns.
	 */
	private Intent broadcastIntent(String what, Intent request) {
		Intent broadcast = new Intent(BROADCAST + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME",
				request.getStringExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME"));
		broadcast.putExtra("com.mivorio.alkitab.extra.FROM_URI",
				request.getStringExtra("com.mivorio.alkitab.extra.FROM_URI"));
		broadcast.putExtra("com.mivorio.alkitab.extra.TO_PATH",
				request.getStringExtra("com.mivorio.alkitab.extra.TO_PATH"));
		return broadcast;
	}

	private void broadcast(String what, Intent request, String errorMessage) {
		Intent broadcast = broadcastIntent(what, request);
		// The autoplay extras are copied only for DOWNLOADED; other states never carry them.
		if ("DOWNLOADED".equals(what)) {
			// The cache service plays the track when asked to, or hands these on to the updater.
			broadcast.putExtra("com.mivorio.alkitab.extra.AUTOPLAY",
					request.getBooleanExtra("com.mivorio.alkitab.extra.AUTOPLAY", false));
			broadcast.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
					(PendingIntent) request.getParcelableExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT"));
		}
		if (errorMessage != null) broadcast.putExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
