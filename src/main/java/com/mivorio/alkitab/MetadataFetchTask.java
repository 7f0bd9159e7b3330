package com.mivorio.alkitab;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) from a live stream's host and port and reads it
 * into a DownloadResult.
 */
public class MetadataFetchTask extends TrackInfoTask<String, DownloadResult> {

	/** Receives a stream's status on the main thread. */
	public interface Listener {
		void onMetadataFetched(DownloadResult result);

		void onMetadataFailed();
	}

	/**
	 * Receives a stream's status, or the stream url with a status code: -1 the page could not be
	 * had, -2 the fetch was cancelled, -3 the reply is not a status page.
	 */
	public interface DownloadListener {
		void onDownloadComplete(DownloadResult result);

		void onDownloadFailed(String url, int code);
	}

	static final int FAILED = -1;
	static final int CANCELLED = -2;
	static final int NOT_STATUS_PAGE = -3;

	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// The page is one short line; a server answering with its stream instead is not read on.
	private static final int MAX_PAGE = 16 * 1024;
	private static final int TIMEOUT = 15000;

	private final DownloadListener listener;
	private volatile String url;
	private volatile int code = FAILED;

	public MetadataFetchTask(DownloadListener listener) {
		this.listener = listener;
	}

	public MetadataFetchTask(final Listener listener) {
		this(new DownloadListener() {
			@Override
			public void onDownloadComplete(DownloadResult result) {
				listener.onMetadataFetched(result);
			}

			@Override
			public void onDownloadFailed(String url, int code) {
				// A cancelled fetch belongs to a dialog that is already gone.
				if (code != CANCELLED) {
					listener.onMetadataFailed();
				}
			}
		});
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast v1 gives its pages only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			DownloadResult result = parse(read(connection.getInputStream()));
			if (result == null) {
				code = NOT_STATUS_PAGE;
			}
			return result;
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result != null) {
			listener.onDownloadComplete(result);
		} else {
			listener.onDownloadFailed(url, code);
		}
	}

	@Override
	protected void onCancelled(DownloadResult result) {
		listener.onDownloadFailed(url, CANCELLED);
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder page = new StringBuilder();
		try (Reader reader = new InputStreamReader(in, "UTF-8")) {
			char[] buffer = new char[4096];
			int n;
			while (page.length() < MAX_PAGE && (n = reader.read(buffer)) > 0) {
				page.append(buffer, 0, n);
			}
		}
		return page.toString();
	}

	/**
	 * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
	 * from the page's body, or null when it holds no such line. The song may itself hold commas.
	 */
	static DownloadResult parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] figures = new int[6];
		try {
			for (int i = 0; i < figures.length; i++) {
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new DownloadResult(figures[0], figures[1], figures[2], figures[3], figures[4],
			figures[5], fields[6]);
	}
}
