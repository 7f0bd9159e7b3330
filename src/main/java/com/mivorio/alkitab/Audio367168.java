/*
 * Binds the generic track list page to one playlist: the constructor hands the base class its
 * name, manager class, title and resource arrays, and the overrides supply the static playlist
 * accessors and the helper objects it asks for.
 */
package com.mivorio.alkitab;

/** A track list page: its tracks come through its playlist manager, a track's info through its own helper classes. */
public class Audio367168 extends TrackListActivity {

	public Audio367168() {
		super("Audio367168", Audio367168_PlaylistManager.class, R.string.Audio367168_activity_title,
				R.array.Audio367168_track_files, R.array.Audio367168_track_titles,
				R.array.Audio367168_track_descriptions, R.array.Audio367168_track_types,
				R.layout.audio_list_row_audio367168);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio367168_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio367168_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * Each factory call returns a new helper holding this page, plus the item where one is passed.
	 */
	@Override
	protected MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item) {
		return new Audio367168DownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio367168TrackInfoListener(this, item);
	}

	@Override
	protected Runnable newFallbackTask(AudioItem item) {
		return new Audio367168FallbackTask(this, item);
	}

	@Override
	protected Runnable newFailureTask() {
		return new Audio367168ToastErrorTask(this);
	}
}
