/*
 * Closes dialog 3, clears the pending info task and item, and fills Audio366623's track-info
 * fields from the item and TrackInfo, then refreshes the player UI and shows dialog 2.
 */
package com.mivorio.alkitab;

final class TrackInfoReceiver implements TrackInfoListener {
	final AudioItem item;
	final Audio366623 audio;


	TrackInfoReceiver(Audio366623 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		audio.removeDialog(3);
		audio.infoTask = null; audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.refreshPlayerUi();
		audio.showDialog(2);
	}
}
