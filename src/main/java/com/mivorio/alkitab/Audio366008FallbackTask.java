package com.mivorio.alkitab;

final class Audio366008FallbackTask implements Runnable {

    final Audio366008 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null; outer.pendingItem = null;
        outer.updatePlayerUi();
        // Same result as a null TrackInfo. Unlike the listener, updatePlayerUi runs before
        // showingTrackInfo is set, so it sees the earlier value.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio366008FallbackTask(Audio366008 audio366008, AudioItem audioItem)
    {
        outer = audio366008;
        item = audioItem;
    }
}
