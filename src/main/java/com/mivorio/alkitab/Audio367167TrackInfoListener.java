/*
 * Handles a finished lookup for one item. It removes dialog 3 and clears infoTask and
 * pendingInfoItem. It takes title and description from the item and artist, album and year from
 * the result. Then it refreshes the now-playing UI and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367167TrackInfoListener implements TrackInfoListener {
	
	final AudioItem item;
	final Audio367167 owner;

	Audio367167TrackInfoListener(Audio367167 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo track) {
		owner.removeDialog(3);
		owner.infoTask = null; owner.pendingInfoItem = null;

		owner.trackInfoTitle = item.title;
		// A null result sets the three fields to "" and the dialog still opens.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// This refresh comes after all the fields are set.
		owner.updateNowPlayingUi();
		
		owner.showDialog(2);
	}
}
