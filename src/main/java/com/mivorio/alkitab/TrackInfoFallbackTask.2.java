package com.mivorio.alkitab;

final class TrackInfoFallbackTask implements Runnable
{
    private Audio366870 owner;
    private AudioItem item;

    TrackInfoFallbackTask(Audio366870 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        owner.releaseTrackInfo();
        owner.clearMainHandlerCallbacks();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initLastTrackInfoHtml();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
