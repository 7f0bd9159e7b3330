package com.mivorio.alkitab;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/** Reads the tags of a remote track from its url, or of a local file from its path. */
public class StreamMetadataTask extends TrackInfoTask<String, String[]> {

	private final TrackInfoTask.Listener listener;

	public StreamMetadataTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The path form opens only local files; a url needs the form that takes headers.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				Map<String, String> headers = new HashMap<String, String>();
				retriever.setDataSource(uri, headers);
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		report(listener, tags);
	}
}
