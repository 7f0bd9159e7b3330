/*
 * Fallback runnable that fills Audio367156's track info from the item alone, blanking all the
 * metadata fields. Unlike the listener, it refreshes the playback views before showingTrackInfo is
 * set.
 */
package com.mivorio.alkitab;

final class EmptyTrackInfoTask implements Runnable
{

    final Audio367156 audio;
    final AudioItem item;

    EmptyTrackInfoTask(Audio367156 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        audio.releaseTrackInfo();
        audio.refreshPlaybackViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
