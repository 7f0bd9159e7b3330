/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields and swaps dialog
 * 3 for dialog 2. Title and description come from the item in both branches; only artist, album
 * and year come from the TrackInfo.
 */
package com.mivorio.alkitab;

final class Audio366421TrackInfoListener implements TrackInfoListener {

	final Audio366421 activity;
	final AudioItem item;

	Audio366421TrackInfoListener(final Audio366421 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Both references are cleared before updatePlaybackUi runs, so it sees them as null.
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null TrackInfo gives empty strings, so no field keeps an earlier track's text.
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
		// Called after showingTrackInfo is set, so the refresh sees true.
		activity.updatePlaybackUi();
		activity.showDialog(2);
	}
}
