package com.mivorio.alkitab;

/**
 * Shows track info built only from the item, with artist, album and year left empty.
 */
final class TrackInfoFallbackTask implements Runnable
{
    final Audio366872 owner;
    final AudioItem item;
    
    TrackInfoFallbackTask(Audio366872 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        // Here the dialog is prepared before the fields are filled. TrackInfoLoadedListener fills
        // them first.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
