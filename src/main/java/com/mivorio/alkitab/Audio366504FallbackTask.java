/*
 * Stands in for loaded track info. It fills the owner's fields from the AudioItem alone, with
 * artist, album, year and shoutcast empty, hides the window's indeterminate progress, and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366504FallbackTask
    implements Runnable
{

    final Audio366504 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingInfoItem = null;
        // This turns off the indeterminate progress indicator in the window title. In this path it
        // happens before the fields are filled, while the listener does it after.
        owner.setProgressBarIndeterminateVisibility(false);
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

    Audio366504FallbackTask(Audio366504 audio366504, AudioItem audioitem)
    {
        owner = audio366504;
        item = audioitem;
    }
}
