package com.mivorio.alkitab;

final class TrackInfoResultListener implements TrackInfoListener
{
    private Audio366870 owner;
    private AudioItem item;

    TrackInfoResultListener(Audio366870 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed first. A null streamInfo leaves artist, album and year empty, the
     * Shoutcast field is always cleared, and every field is set before showDialog(2).
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo streamInfo)
    {
        owner.removeDialog(3);

        owner.releaseTrackInfo();
        owner.trackInfoTitle = item.title;
        if (streamInfo != null)
        {
            owner.trackInfoArtist = streamInfo.artist;
            owner.trackInfoAlbum = streamInfo.album;
            owner.trackInfoYear = streamInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        owner.refreshPlaybackViews();

        owner.showDialog(2);
    }

}
