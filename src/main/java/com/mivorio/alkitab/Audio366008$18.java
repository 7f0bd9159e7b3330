package com.mivorio.alkitab;

final class Audio366008$18 implements Runnable {

    final Audio366008 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.setSongButtonText();
        // Same result as a null TrackInfo. Unlike the listener, setSongButtonText runs before
        // showingTrackInfo is set, so it sees the earlier value.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showWhatsNew();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio366008$18(Audio366008 audio366008, AudioItem audioItem)
    {
        outer = audio366008;
        item = audioItem;
    }
}
