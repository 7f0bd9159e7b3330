/*
 * Stands in for loaded track info. It fills the owner's fields from the AudioItem alone, with
 * artist, album, year and shoutcast empty, resets the scroll value to 0, and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366461FallbackTask implements Runnable {
	final AudioItem item;
	final Audio366461 activity;

	Audio366461FallbackTask(Audio366461 audio366461, AudioItem audioItem) {
		this.activity = audio366461;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Both references are nulled before refreshPlayerUi runs, so the refresh sees neither.
		this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
		// Runs before showingTrackInfo is set to true, so it sees the flag's earlier value; the
		// listener refreshes after setting it.
		this.activity.refreshPlayerUi();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
