/*
 * Track-info callback that copies the item's title and description and any loaded artist, album
 * and year into Audio367156's fields, then swaps its dialogs.
 */
package com.mivorio.alkitab;

final class Audio367156TrackInfoReadyListener implements TrackInfoListener
{

    final Audio367156 audio;
    final AudioItem item;

    Audio367156TrackInfoReadyListener(Audio367156 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.releaseTrackInfo();
        audio.trackInfoTitle = item.title;
        // Without track info the three fields are blanked, so values from the previous track do
        // not stay visible.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set and the playback views refreshed before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.refreshPlaybackViews();
        audio.showDialog(2);
    }
}
