/*
 * Opens track info with no looked-up details. It removes dialog 3 and clears the pending metadata
 * task and item, then refreshes the playback UI. It takes title and description from the item,
 * blanks the rest and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366759FallbackTask implements Runnable {

	final Audio366759 activity;
	final AudioItem item;

	Audio366759FallbackTask(Audio366759 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null; activity.pendingTrackItem = null;
		activity.refreshPlaybackUi();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the info view does not keep an earlier scroll.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
