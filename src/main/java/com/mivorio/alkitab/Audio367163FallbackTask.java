package com.mivorio.alkitab;

final class Audio367163FallbackTask
    implements Runnable
{

    final AudioItem item;

    Audio367163FallbackTask(Audio367163 audio367163, AudioItem audioitem)
    {
        this$0 = audio367163;
        item = audioitem;
    }

    final Audio367163 this$0;
	@Override
	public final void run()
    {
        // Shows the track info dialog with only the item's title and description and every other
        // field empty.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.gettingTrackItem = null;
        // Unlike the details callback, the player controls are refreshed before the fields are set.
        this$0.refreshPlayerUi();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoAlbum = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
