/*
 * Callback that fills the held Audio366515's track-info fields from the item and a loaded
 * TrackInfo, then updates the views and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.alkitab;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio366515 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio366515 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.releaseTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings instead of null, so the
		// views get text either way.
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
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// The playback views are refreshed before dialog 2 opens.
		outer.refreshPlaybackViews();
		outer.showDialog(2);
	}
}
