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
     * Dialog 3 is removed first. A null trackInfo leaves artist, album and year empty, the
     * Shoutcast field is always cleared, and every field is set before showDialog(2).
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.releaseTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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
