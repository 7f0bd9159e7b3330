package com.mivorio.alkitab;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoReceiver, refreshPlayerUi
 * runs before the fields are set.
 */
final class FallbackTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio366623 audio;


	FallbackTrackInfoRunnable(Audio366623 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null; audio.pendingTrackInfoItem = null;
		audio.refreshPlayerUi();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
