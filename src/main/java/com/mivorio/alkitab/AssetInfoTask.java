package com.mivorio.alkitab;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	private final TrackInfoTask.Listener listener;

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Assets are stored uncompressed inside the package, so the track is a slice of it.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// The retriever no longer needs it.
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		report(listener, tags);
	}
}
