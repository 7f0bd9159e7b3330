package com.mivorio.alkitab;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoReceiver, access$5500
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
		Audio366623.access$5300(audio);
		Audio366623.access$5500(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio366623.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
