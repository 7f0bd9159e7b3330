package com.mivorio.alkitab;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio366515 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio366515 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.unlockOrientation();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		// The orientation is locked before dialog 2 opens.
		outer.lockOrientation();
		outer.showDialog(2);
	}
}
