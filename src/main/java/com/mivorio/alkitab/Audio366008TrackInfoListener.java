/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields and swaps dialog
 * 3 for dialog 2. Title and description come from the item whichever branch runs; artist, album
 * and year come from the TrackInfo or are blank.
 */
package com.mivorio.alkitab;

final class Audio366008TrackInfoListener implements TrackInfoListener {

    final Audio366008 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // Both references are cleared before updatePlayerUi runs, so it sees them as null.
        outer.infoTask = null; outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null TrackInfo blanks all three fields rather than leaving the previous track's values
        // in place.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before updatePlayerUi, so the button text reflects that info is showing.
        outer.showingTrackInfo = true;
        outer.updatePlayerUi();
        // Shown last, once every field for this item has been assigned.
        outer.showDialog(2);
    }

    Audio366008TrackInfoListener(Audio366008 audio366008, AudioItem audioItem)
    {
        outer = audio366008;
        item = audioItem;
    }
}
