/*
 * Shows the track info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.alkitab;

final class Audio366870TrackInfoFallbackTask implements Runnable
{
    private Audio366870 owner;
    private AudioItem item;

    Audio366870TrackInfoFallbackTask(Audio366870 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        owner.releaseTrackInfo();
        // The playback views are refreshed before the fields are filled, while
        // updateTrackInfoViews runs after them.
        owner.refreshPlaybackViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Dialog 2 opens last, once every field and the flag are set.
        owner.showDialog(2);
    }
}
