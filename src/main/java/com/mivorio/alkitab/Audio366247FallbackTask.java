/*
 * Stands in for loaded track info. After closing dialog 3 and calling releaseTrackInfo, it fills
 * the owner's fields from the AudioItem alone, with artist, album, year and shoutcast blank, then
 * shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366247FallbackTask implements Runnable {
	final Audio366247 owner;
	final AudioItem item;

	Audio366247FallbackTask(Audio366247 audio366247, AudioItem audioitem) {
		owner = audio366247;
		item = audioitem;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.releaseTrackInfo();
        // Runs before showingTrackInfo is set to true, so it sees the field's earlier value.
        owner.refreshPlaybackViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called once every field holds this item's values, so it never runs on a half-filled set.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
