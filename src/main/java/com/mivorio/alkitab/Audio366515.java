/*
 * Configures a track list screen by handing its tag, playlist manager class, title, parallel track
 * arrays and row layout to TrackListActivity. The playlist accessors delegate to the static
 * Audio366515_PlaylistManager. Each factory returns a new callback bound to this screen and, where
 * given, the item.
 */
package com.mivorio.alkitab;

/** A track list page: its tracks come through its playlist manager, a track's info through its own helper classes. */
public class Audio366515 extends TrackListActivity {

	public Audio366515() {
		// The files, titles, descriptions and types arrays are passed side by side and are read as
		// parallel lists.
		super("Audio366515", Audio366515_PlaylistManager.class, R.string.Audio366515_activity_title,
				R.array.Audio366515_track_files, R.array.Audio366515_track_titles,
				R.array.Audio366515_track_descriptions, R.array.Audio366515_track_types,
				R.layout.audio_list_row_audio366515);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio366515_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio366515_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * A new listener is made on each call, so each item's download reports back with its own item.
	 */
	@Override
	protected MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item) {
		return new MetadataDownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTagsListener(AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	protected Runnable newFallbackTask(AudioItem item) {
		return new TrackInfoFallbackTask(this, item);
	}

	@Override
	protected Runnable newFailureTask() {
		return new TrackInfoErrorTask(this);
	}
}
