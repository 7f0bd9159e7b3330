/*
 * Configures a track list screen by passing its tag, playlist manager class, title, parallel track
 * arrays and row layout to TrackListActivity. Playlist reads and writes delegate to the static
 * Audio366870_PlaylistManager. Each factory builds a new callback tied to this screen and, where
 * given, one item.
 */
package com.mivorio.alkitab;

/** A track list page: its tracks come through its playlist manager, a track's info through its own helper classes. */
public class Audio366870 extends TrackListActivity {

	public Audio366870() {
		// The four track arrays are parallel: the same index in files, titles, descriptions and
		// types describes one track.
		super("Audio366870", Audio366870_PlaylistManager.class, R.string.Audio366870_activity_title,
				R.array.Audio366870_track_files, R.array.Audio366870_track_titles,
				R.array.Audio366870_track_descriptions, R.array.Audio366870_track_types,
				R.layout.audio_list_row_audio366870);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio366870_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio366870_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * A fresh listener per call keeps each download tied to the item it was started for.
	 */
	@Override
	protected MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item) {
		return new Audio366870ItemDownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTagsListener(AudioItem item) {
		return new TrackInfoResultListener(this, item);
	}

	@Override
	protected Runnable newFallbackTask(AudioItem item) {
		return new Audio366870TrackInfoFallbackTask(this, item);
	}

	@Override
	protected Runnable newFailureTask() {
		return new TrackInfoErrorToast(this);
	}
}
