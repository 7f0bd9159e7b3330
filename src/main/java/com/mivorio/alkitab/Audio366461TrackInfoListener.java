/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields and swaps dialog
 * 3 for dialog 2. Title and description always come from the item; only artist, album and year
 * come from the TrackInfo.
 */
package com.mivorio.alkitab;

final class Audio366461TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio366461 activity;

	Audio366461TrackInfoListener(Audio366461 audio366461, AudioItem audioItem) {
		this.activity = audio366461;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		// trackInfoTask and gettingTrackInfo are both nulled before refreshPlayerUi runs, so it
		// sees them as null.
		this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo yields empty strings, so no field keeps a previous track's text.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Called after showingTrackInfo is set, so the refresh sees true.
		this.activity.refreshPlayerUi();
		this.activity.showDialog(2);
	}
}
