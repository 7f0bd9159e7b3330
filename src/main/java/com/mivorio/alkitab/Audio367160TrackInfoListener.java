/*
 * Fills the page's track info fields when the lookup for one item returns, then refreshes the
 * player and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367160TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio367160 activity;
	Audio367160TrackInfoListener(
			Audio367160 activity,
			final AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.trackInfoTask = null; activity.trackInfoItem = null;

		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so no earlier track's values remain, while
		// title and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.updatePlayerUi();
		activity.showDialog(2);
	}
}
