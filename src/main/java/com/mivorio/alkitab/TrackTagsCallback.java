package com.mivorio.alkitab;

/**
 * Hands the tags a track info task read for one item of Audio367158 to the screen's track info
 * listener, or shows the item alone when they could not be read.
 */
final class TrackTagsCallback implements TrackInfoTask.Listener {
	final Audio367158 audio;
	final AudioItem item;

	TrackTagsCallback(Audio367158 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(String title, String artist, String album, String year) {
		TrackInfo info = new TrackInfo();
		info.artist = artist;
		info.album = album;
		info.year = year;
		new Audio367158TrackInfoListener(audio, item).onTrackInfoLoaded(info);
	}

	@Override
	public void onTrackInfoFailed() {
		new Audio367158FallbackTask(audio, item).run();
	}
}
