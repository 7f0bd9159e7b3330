package com.mivorio.alkitab;

/**
 * Download callback for track info: a result goes to showTrackInfo, and only error codes -3 and -1
 * keep the message in lastBadHtml.
 */
final class Audio366504DownloadListener
    implements MetadataFetchTask.DownloadListener
{

    final Audio366504 this$0;
    final AudioItem item;

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3:
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    Audio366504DownloadListener(Audio366504 audio366493, AudioItem audioitem)
    {
        this$0 = audio366493;
        item = audioitem;
    }
}
