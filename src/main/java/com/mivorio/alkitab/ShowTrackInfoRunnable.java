/*
 * Fills the track info fields of Audio366624 from the AudioItem alone, with artist, album, year
 * and shoutcast left empty, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.alkitab;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	ShowTrackInfoRunnable(Audio366624 audio366624, AudioItem item) {
		super();
		this.audio = audio366624;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null; audio.pendingItem = null;
		audio.bindPlayerUi();
		audio.trackInfoTitle = item.title;
		// Blanked so values from an earlier track don't linger.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio366624 audio;
}
