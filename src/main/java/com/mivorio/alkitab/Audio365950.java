/*
 * Binds the shared track list page to this page's own title, track arrays and row layout, and to
 * the current playlist held by Audio365950_PlaylistManager. Each factory method returns a new
 * helper tied to this activity, and to the given item where there is one, so the helper's result
 * is written into this instance's fields.
 */
package com.mivorio.alkitab;

/** A track list page: its tracks come through its playlist manager, a track's info through its own helper classes. */
public class Audio365950 extends TrackListActivity {

	public Audio365950() {
		super("Audio365950", Audio365950_PlaylistManager.class, R.string.Audio365950_activity_title,
				R.array.Audio365950_track_files, R.array.Audio365950_track_titles,
				R.array.Audio365950_track_descriptions, R.array.Audio365950_track_types,
				R.layout.audio_list_row_audio365950);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// The playlist is read from and written to the manager class, not kept in a field of this
		// activity.
		return Audio365950_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio365950_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item) {
		return new Audio365950DownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener newTagsListener(AudioItem item) {
		return new Audio365950TrackInfoListener(this, item);
	}

	@Override
	protected Runnable newFallbackTask(AudioItem item) {
		return new Audio365950FallbackTask(this, item);
	}

	@Override
	protected Runnable newFailureTask() {
		return new Audio365950ToastErrorTask(this);
	}
}
