/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields and swaps dialog
 * 3 for dialog 2. Title and description come from the item in both branches; only artist, album
 * and year come from the TrackInfo.
 */
package com.mivorio.alkitab;

final class Audio365881TrackInfoListener implements TrackInfoListener {
    final Audio365881 audio;
    final AudioItem item;

    Audio365881TrackInfoListener(Audio365881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // The task and pending item are dropped before the refresh below, so it sees both as null.
        audio.infoTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        // A null TrackInfo yields empty strings, so none of the three fields keeps a previous
        // track's text.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so the refresh sees true; the fallback task calls it
        // before the flag changes.
        audio.updatePlaybackUi();
        audio.showDialog(2);
    }
}
