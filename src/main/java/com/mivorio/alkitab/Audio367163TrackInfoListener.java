/*
 * Handles a finished lookup for one item. It removes dialog 3 and clears trackInfoTask and
 * gettingTrackItem. It then sets the activity's title and description from the item and artist,
 * album and year from the result. Last it refreshes the player UI and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367163TrackInfoListener implements TrackInfoListener
{
    final AudioItem item;

    Audio367163TrackInfoListener(Audio367163 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
	final Audio367163 activity;
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // With a null result the three fields are set to "" rather than left from an earlier
        // track.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Runs only after every field is set, just before dialog 2 is shown.
        activity.refreshPlayerUi();
        activity.showDialog(2);
    }
}
