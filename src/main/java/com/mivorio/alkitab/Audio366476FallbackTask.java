package com.mivorio.alkitab;

final class Audio366476FallbackTask
	implements Runnable {
	final Audio366476 this$0;
	final AudioItem val$item;

	Audio366476FallbackTask(Audio366476 audio366476, AudioItem audioitem) {
		this$0 = audio366476;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// This shows only the item's title and description, with every other field blank.
		this$0.removeDialog(3);
		this$0.metadataTask = null; this$0.pendingItem = null;
		this$0.refreshPlayerUi();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
