/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's info fields and swaps dialog 3 for
 * dialog 2. Title and description come from the item in both branches; only artist, album and year
 * come from the TrackInfo.
 */
package com.mivorio.alkitab;

final class Audio366476TrackInfoListener
	implements TrackInfoListener {
	final Audio366476 owner;
	final AudioItem item;

	Audio366476TrackInfoListener(Audio366476 audio366476, AudioItem audioitem) {
		owner = audio366476;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		owner.removeDialog(3);
		// Both references are cleared before refreshPlayerUi runs, so it sees them as null.
		owner.metadataTask = null; owner.pendingItem = null;
		owner.infoTitle = item.title;
		// A null TrackInfo blanks all three fields instead of leaving earlier values.
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		// Called after showingTrackInfo is set, so the refresh sees true.
		owner.refreshPlayerUi();
		owner.showDialog(2);
	}
}
