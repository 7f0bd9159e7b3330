package com.mivorio.alkitab;

/**
 * Download callback for track info: a result goes to showTrackInfo, and only error codes -3 and -1
 * keep the URL in lastBadHtml.
 */
final class Audio366504DownloadListener
    implements MetadataFetchTask.DownloadListener
{

    final Audio366504 owner;
    final AudioItem item;

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadFailed(String url, int code)
    {
        switch (code)
        {
        default:
            return;

        case -3:
        case -1: 
            owner.lastBadHtml = url;
            break;
        }
    }

    Audio366504DownloadListener(Audio366504 audio366504, AudioItem audioitem)
    {
        owner = audio366504;
        item = audioitem;
    }
}
