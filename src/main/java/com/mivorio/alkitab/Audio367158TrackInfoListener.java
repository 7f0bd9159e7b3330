/*
 * Handles a finished track-info lookup. It removes dialog 3 and clears the pending infoTask and
 * trackInfoItem. It takes title and description from the item and artist, album and year from the
 * result when there is one. Then it refreshes the playback UI and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367158TrackInfoListener implements TrackInfoListener {
    final Audio367158 outer;
    final AudioItem item;

    Audio367158TrackInfoListener(Audio367158 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        outer.infoTask = null; outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the three info fields set to "".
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
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The refresh runs after every field is set, just before the dialog is shown.
        outer.refreshPlaybackUi();
        this.outer.showDialog(2);
    }
}
