package com.mivorio.alkitab;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio366421FallbackTask implements Runnable {

	final Audio366421 this$0;
	final AudioItem item;

	Audio366421FallbackTask(final Audio366421 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null; this$0.trackInfoItem = null;
		this$0.updatePlaybackUi();
		// Every other field is blanked so no data from an earlier item remains.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
