/*
 * Stands in for loaded track info. It fills the owner's track info fields from the AudioItem
 * alone, leaving artist, album, year and shoutcast empty, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.alkitab;

final class Audio365881FallbackTask implements Runnable {
    final Audio365881 audio;
    final AudioItem item;

    Audio365881FallbackTask(Audio365881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingItem = null;
        // Runs before showingTrackInfo becomes true, so the refresh sees the field's earlier
        // value; the info listener sets the flag first.
        audio.updatePlaybackUi();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
