/*
 * Opens track info from the item alone. It removes dialog 3, clears infoTask and pendingInfoItem
 * and refreshes the now-playing UI. It then fills title and description, blanks the other fields
 * and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367167FallbackTask implements Runnable {
	
	final AudioItem item;
	final Audio367167 owner;

	Audio367167FallbackTask(Audio367167 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null; owner.pendingInfoItem = null;
		
		// The player controls are refreshed before the fields are set.
		owner.updateNowPlayingUi();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Zero makes the info open unscrolled instead of at an earlier position.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
