package com.mivorio.alkitab;

final class Audio366759TrackInfoListener implements TrackInfoListener {

	final Audio366759 this$0;
	final AudioItem val$item;

	Audio366759TrackInfoListener(Audio366759 audio366759, AudioItem audioitem) {
		this$0 = audio366759;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.metadataTask = null; this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog, so dialog setup already sees the track-info state.
		this$0.showingTrackInfo = true;
		this$0.refreshPlaybackUi();
		this$0.showDialog(2);
	}
}
