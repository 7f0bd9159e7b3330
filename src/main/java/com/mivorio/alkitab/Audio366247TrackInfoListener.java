/*
 * Fills the page's track info fields for one item and opens dialog 2. Title and description always
 * come from the item, while artist, album and year come from the loaded tags, or are blanked when
 * none arrived.
 */
package com.mivorio.alkitab;

final class Audio366247TrackInfoListener implements TrackInfoListener {
	final Audio366247 owner;
	final AudioItem item;

	Audio366247TrackInfoListener(Audio366247 audio366247, AudioItem audioitem) {
		owner = audio366247;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Called before any field is written.
        owner.releaseTrackInfo();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after all six text fields hold the new item's values.
        owner.updateTrackInfoViews();
        // Set before refreshPlaybackViews so the refresh sees track info as showing.
        owner.showingTrackInfo = true;
        owner.refreshPlaybackViews();
        owner.showDialog(2);
	}
}
