/*
 * Opens track info for one item without looked-up details. It removes dialog 3 and clears
 * trackInfoTask and gettingTrackItem. It fills title and description from the item, sets album,
 * artist, year and shoutcast to "", resets the scroll and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367163FallbackTask
    implements Runnable
{

    final AudioItem item;

    Audio367163FallbackTask(Audio367163 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The activity whose dialog and track fields run() changes.
     */
    final Audio367163 activity;
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackItem = null;
        // Unlike the details callback, the player controls are refreshed before the fields are set.
        activity.refreshPlayerUi();
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
