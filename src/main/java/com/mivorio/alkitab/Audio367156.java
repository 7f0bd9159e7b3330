/*
 * Configures a track list screen by passing its tag, playlist manager class, title, parallel track
 * arrays and row layout to TrackListActivity. The playlist accessors delegate to the static
 * Audio367156_PlaylistManager. Each factory returns a new callback bound to this screen and, where
 * given, the item.
 */
package com.mivorio.alkitab;

/** A track list page: its tracks come through its playlist manager, a track's info through its own helper classes. */
public class Audio367156 extends TrackListActivity {

	public Audio367156() {
		// Files, titles, descriptions and types are parallel arrays: one index describes one track
		// across all four.
		super("Audio367156", Audio367156_PlaylistManager.class, R.string.Audio367156_activity_title,
				R.array.Audio367156_track_files, R.array.Audio367156_track_titles,
				R.array.Audio367156_track_descriptions, R.array.Audio367156_track_types,
				R.layout.audio_list_row_audio367156);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio367156_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio367156_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item) {
		return new TrackDownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTagsListener(AudioItem item) {
		// Each call builds its own listener, so the loaded info is applied to the item it was
		// created for.
		return new Audio367156TrackInfoReadyListener(this, item);
	}

	@Override
	protected Runnable newFallbackTask(AudioItem item) {
		return new EmptyTrackInfoTask(this, item);
	}

	@Override
	protected Runnable newFailureTask() {
		return new Audio367156TrackInfoErrorTask(this);
	}
}
