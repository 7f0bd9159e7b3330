/*
 * On track info arriving, clears Audio366624's pending metadata task and item, copies the item's
 * title and description plus any artist, album and year from the TrackInfo, then rebinds the
 * player UI and shows dialog 2.
 */
package com.mivorio.alkitab;

final class TrackInfoReadyListener implements TrackInfoListener {

	final AudioItem item;

	TrackInfoReadyListener(Audio366624 audio366624, AudioItem item) {
		super();
		this.audio = audio366624;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.metadataTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null info leaves empty strings, not nulls.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.bindPlayerUi();
		audio.showDialog(2);
	}

	
	final Audio366624 audio;
}
