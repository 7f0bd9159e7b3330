/*
 * Binds the shared track list page to this page's own title, track arrays and row layout, and to
 * the current playlist held by Audio366247_PlaylistManager. Each factory method returns a new
 * helper tied to this activity, and to the given item where there is one, so the helper's result
 * is written into this instance's fields.
 */
package com.mivorio.alkitab;

/** A track list page: its tracks come through its playlist manager, a track's info through its own helper classes. */
public class Audio366247 extends TrackListActivity {

	public Audio366247() {
		super("Audio366247", Audio366247_PlaylistManager.class, R.string.Audio366247_activity_title,
				R.array.Audio366247_track_files, R.array.Audio366247_track_titles,
				R.array.Audio366247_track_descriptions, R.array.Audio366247_track_types,
				R.layout.audio_list_row_audio366247);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// The playlist is read from and written to the manager class, not kept in a field of this
		// activity.
		return Audio366247_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio366247_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item) {
		return new Audio366247DownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio366247TrackInfoListener(this, item);
	}

	@Override
	protected Runnable newFallbackTask(AudioItem item) {
		return new Audio366247FallbackTask(this, item);
	}

	@Override
	protected Runnable newFailureTask() {
		return new Audio366247ToastErrorTask(this);
	}
}
