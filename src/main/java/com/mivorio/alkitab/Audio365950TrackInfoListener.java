package com.mivorio.alkitab;

final class Audio365950TrackInfoListener implements TrackInfoListener {
	final Audio365950 this$0;
	private final AudioItem item;

	Audio365950TrackInfoListener(final Audio365950 param1, final AudioItem audioItem) {
		this.this$0 = param1;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.releaseTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// A null track info still opens the dialog. Artist, album and year are blanked so values
		// from an earlier track are not shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for an item, whatever the track info holds.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshPlaybackViews();
		this.this$0.showDialog(2);
	}
}
