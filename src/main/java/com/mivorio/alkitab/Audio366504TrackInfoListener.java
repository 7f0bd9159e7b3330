/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields, then hides the
 * window's indeterminate progress and swaps dialog 3 for dialog 2. Title and description come from
 * the item in both branches.
 */
package com.mivorio.alkitab;

final class Audio366504TrackInfoListener
    implements TrackInfoListener
{

    final Audio366504 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // Both references are cleared at the start, so the owner holds no task or pending item
        // from here on.
        owner.infoTask = null; owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, so no field keeps an earlier track's text.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are set before showDialog so the dialog shows this track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Progress is hidden only after every field and showingTrackInfo are set, just before
        // dialog 2 opens.
        owner.setProgressBarIndeterminateVisibility(false);
        owner.showDialog(2);
    }

    Audio366504TrackInfoListener(Audio366504 audio366504, AudioItem audioitem)
    {
        owner = audio366504;
        item = audioitem;
    }
}
