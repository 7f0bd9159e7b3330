package com.mivorio.alkitab;

final class Audio367163DownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio367163 this$0;
    final AudioItem item;

    Audio367163DownloadListener(Audio367163 audio367163, AudioItem audioitem)
    {
        this$0 = audio367163;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Only codes -3 and -1 record s as lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
