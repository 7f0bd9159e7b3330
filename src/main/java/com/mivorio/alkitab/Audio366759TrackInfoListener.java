/*
 * Handles a finished lookup for one item. It removes dialog 3 and clears the pending task and
 * item, then copies the item's title and description and any loaded artist, album and year into
 * the activity. Last it refreshes the playback UI and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366759TrackInfoListener implements TrackInfoListener {

	final Audio366759 activity;
	final AudioItem item;

	Audio366759TrackInfoListener(Audio366759 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.metadataTask = null; activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// On null the three info fields become "" and the dialog still opens.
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
		activity.refreshPlaybackUi();
		activity.showDialog(2);
	}
}
