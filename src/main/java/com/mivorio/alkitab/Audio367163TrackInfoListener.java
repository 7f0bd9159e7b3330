package com.mivorio.alkitab;

final class Audio367163TrackInfoListener implements TrackInfoListener
{
    final AudioItem item;

    Audio367163TrackInfoListener(Audio367163 audio367163, AudioItem audioitem)
    {
        this$0 = audio367163;
        item = audioitem;
    }
	final Audio367163 this$0;
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.gettingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        // When no details are found, artist, album and year are set to empty strings, never null.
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
        // Title and description always come from the item, whatever the lookup returned.
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the flag holds once the dialog is up.
        this$0.showingTrackInfo = true;
        this$0.refreshPlayerUi();
        this$0.showDialog(2);
    }
}
