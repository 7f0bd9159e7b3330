package com.mivorio.alkitab;

/**
 * Fills the track-info fields from the result, closes dialog 3 and shows dialog 2. Title and
 * description always come from the AudioItem.
 */
final class TrackInfoReadyListener implements TrackInfoListener
{

    final Audio367156 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio367156 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void onTrackInfo (TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null info blanks these fields, so no values from a previous track remain.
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
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set and blinking stopped before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.stopBlink();
        audio.showDialog(2);
    }
}
