/*
 * Opens track info from the item alone. It removes dialog 3, clears infoTask and trackInfoItem and
 * refreshes the playback UI. It then sets title and description, blanks artist, album, year and
 * shoutcast, resets the scroll and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367158FallbackTask implements Runnable {
    final Audio367158 outer;
    final AudioItem item;

    Audio367158FallbackTask(Audio367158 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        outer.infoTask = null; outer.trackInfoItem = null;
        outer.refreshPlaybackUi();
        // Only the item supplies text here; nothing looked up is used.
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
