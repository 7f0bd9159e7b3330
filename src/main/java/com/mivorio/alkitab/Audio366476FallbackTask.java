/*
 * Opens the track info dialog for one item without fetched metadata, after clearing the pending
 * fetch state on the Audio366476 screen.
 */
package com.mivorio.alkitab;

final class Audio366476FallbackTask
	implements Runnable {
	final Audio366476 owner;
	final AudioItem item;

	Audio366476FallbackTask(Audio366476 audio366476, AudioItem audioitem) {
		owner = audio366476;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This shows only the item's title and description, with every other field blank.
		owner.removeDialog(3);
		// Both references are cleared before refreshPlayerUi runs, so the refresh sees no fetch in
		// progress.
		owner.metadataTask = null; owner.pendingItem = null;
		owner.refreshPlayerUi();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// The scroll offset is reset so the new item's info starts from the top.
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		// Dialog 2 is shown last, after every field and the flag are set.
		owner.showDialog(2);
	}
}
