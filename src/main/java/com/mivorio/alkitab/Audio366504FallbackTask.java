package com.mivorio.alkitab;

/**
 * Fallback that opens the same dialog with only the item's title and description, leaving the
 * other fields blank.
 */
final class Audio366504FallbackTask
    implements Runnable
{

    final Audio366504 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null; this$0.pendingInfoItem = null;
        this$0.setProgressBarIndeterminateVisibility(false);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio366504FallbackTask(Audio366504 audio366493, AudioItem audioitem)
    {
        this$0 = audio366493;
        item = audioitem;
    }
}
