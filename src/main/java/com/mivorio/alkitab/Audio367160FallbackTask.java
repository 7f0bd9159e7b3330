/*
 * Shows one item's track info dialog with no fetched details: it nulls trackInfoTask and
 * trackInfoItem, refreshes the player, then sets only title and description and blanks the rest.
 */
package com.mivorio.alkitab;

final class Audio367160FallbackTask implements Runnable {
	final AudioItem item;
	final Audio367160 activity;

	Audio367160FallbackTask(
		Audio367160 activity,
		final AudioItem item) {
        this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);

		activity.trackInfoTask = null; activity.trackInfoItem = null;

		activity.updatePlayerUi();
		activity.trackInfoTitle = item.title;
        // The blanks replace values left from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
