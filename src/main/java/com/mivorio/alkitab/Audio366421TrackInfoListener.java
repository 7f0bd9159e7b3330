package com.mivorio.alkitab;

/**
 * Fills and shows the track info dialog for one item.
 */
final class Audio366421TrackInfoListener implements TrackInfoListener {

	final Audio366421 this$0;
	final AudioItem item;

	Audio366421TrackInfoListener(final Audio366421 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null; this$0.trackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, since this path never supplies Shoutcast data.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.updatePlaybackUi();
		this$0.showDialog(2);
	}
}
