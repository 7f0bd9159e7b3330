package com.mivorio.alkitab;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks behind a page's track info dialog. A page keeps the running one in a field so
 * it can cancel it; the tag readers report through Listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Receives a track's tags on the main thread; any tag may be null. */
	public interface Listener {
		void onTrackInfoReady(String title, String artist, String album, String year);

		void onTrackInfoFailed();
	}

	/** Title, artist, album and year of the retriever's source. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Nothing more is read from it either way.
		}
	}

	/** Hands tags read by readTags, or null when the source could not be opened, to the listener. */
	static void report(Listener listener, String[] tags) {
		if (tags == null) {
			listener.onTrackInfoFailed();
		} else {
			listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
