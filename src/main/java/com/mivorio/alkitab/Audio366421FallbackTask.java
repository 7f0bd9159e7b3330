/*
 * Stands in for loaded track info. It fills the owner's fields from the AudioItem alone, with
 * artist, album, year and shoutcast empty, resets the scroll value to 0, and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366421FallbackTask implements Runnable {

	final Audio366421 activity;
	final AudioItem item;

	Audio366421FallbackTask(final Audio366421 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		// Runs after trackInfoTask and trackInfoItem are nulled but before showingTrackInfo is set
		// to true, so it sees the flag's earlier value.
		activity.updatePlaybackUi();
		activity.trackInfoTitle = item.title;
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
