package com.mivorio.alkitab;

final class Audio366759FallbackTask implements Runnable {

	final Audio366759 this$0;
	final AudioItem val$item;

	Audio366759FallbackTask(Audio366759 audio366759, AudioItem audioitem) {
		this$0 = audio366759;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.metadataTask = null; this$0.pendingTrackItem = null;
		this$0.refreshPlaybackUi();
		this$0.trackInfoTitle = val$item.title;
		// No track info is available on this path, so these fields are blanked rather than left
		// from an earlier item.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
