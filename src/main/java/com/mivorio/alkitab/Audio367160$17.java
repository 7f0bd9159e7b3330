package com.mivorio.alkitab;

final class Audio367160$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio367160 activity;
	Audio367160$17(
			Audio367160 activity,
			final AudioItem paramAudioItem) {
		this.activity = activity;
        val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.stopBlinking();

		activity.trackInfoTitle = val$item.title;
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
		activity.trackInfoDescription = val$item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.clearTrackInfo();
		activity.showDialog(2);
	}
}
