package com.mivorio.alkitab;

final class Audio365950FallbackTask implements Runnable {
	final Audio365950 this$0;
	private final AudioItem item;

	Audio365950FallbackTask(final Audio365950 param1, final AudioItem audioItem) {
		this.this$0 = param1;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Opens the same track-info dialog as the listener path, but only title and description
		// come from the item. Artist, album, year and Shoutcast are always blank.
		this.this$0.removeDialog(3);
		this.this$0.releaseTrackInfo();
		this.this$0.refreshPlaybackViews();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
