/*
 * Fills the owner's track-info fields once a TrackInfo arrives, then refreshes the playback
 * controls and opens dialog 2. The title and description always come from the AudioItem. Artist,
 * album and year come from the info, or are blank when it is null, and shoutcast is always blank.
 */
package com.mivorio.alkitab;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio366872 owner;
    final AudioItem item;
    
    TrackInfoLoadedListener(Audio366872 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        // Clearing these together with dialog 3 ends the pending lookup before the results are
        // shown.
        owner.pendingTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so each newly shown track starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.refreshPlaybackUi();
        owner.showDialog(2);
    }
}
