package com.mivorio.alkitab;

/**
 * Shows the track info dialog for item; a null TrackInfo blanks artist, album and year, and the
 * Shoutcast field is always cleared.
 */
final class Audio366504TrackInfoListener
    implements TrackInfoListener
{

    final Audio366504 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null; this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Fields are set before showDialog so the dialog shows this track.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.setProgressBarIndeterminateVisibility(false);
        this$0.showDialog(2);
    }

    Audio366504TrackInfoListener(Audio366504 audio366493, AudioItem audioitem)
    {
        this$0 = audio366493;
        item = audioitem;
    }
}
