/*
 * Runnable that opens dialog 2 with track info taken only from the item: its title and description
 * are used, while the artist, album, year and shoutcast fields are set to empty strings.
 */
package com.mivorio.alkitab;

final class TrackInfoFallbackTask implements Runnable {
	final Audio366515 outer;
	final AudioItem item;

	TrackInfoFallbackTask(Audio366515 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void run() {
		outer.removeDialog(3);
		outer.releaseTrackInfo();
		outer.refreshPlaybackViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
