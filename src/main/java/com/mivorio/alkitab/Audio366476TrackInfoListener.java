package com.mivorio.alkitab;

final class Audio366476TrackInfoListener
	implements TrackInfoListener {
	final Audio366476 this$0;
	final AudioItem val$item;

	Audio366476TrackInfoListener(Audio366476 audio366476, AudioItem audioitem) {
		this$0 = audio366476;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		// All fields are reset and refilled before updateTrackInfo, so nothing from an earlier
		// track remains.
		this$0.metadataTask = null; this$0.pendingItem = null;
		this$0.infoTitle = val$item.title;
		// With no track info, the artist, album and year are blank. The title and description
		// always come from the item.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.refreshPlayerUi();
		this$0.showDialog(2);
	}
}
