/*
 * Closes dialog 3, clears the owner's pending task and item, and opens dialog 2 using only the
 * item's own title and description. The artist, album, year and shoutcast fields are left blank,
 * and the scroll position is reset to 0.
 */
package com.mivorio.alkitab;

final class Audio366872TrackInfoFallbackTask implements Runnable
{
    final Audio366872 owner;
    final AudioItem item;
    
    Audio366872TrackInfoFallbackTask(Audio366872 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingTrackItem = null;
        // Here the controls are refreshed before the fields are filled. TrackInfoLoadedListener
        // fills them first.
        owner.refreshPlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
