package com.mivorio.alkitab;

final class Audio367168DownloadListener implements MetadataFetchTask.DownloadListener
{
    
    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        this$0.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadFailed(String text, int i)
    {
        // Only codes -3 and -1 record the text in lastBadHtml; all other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = text;
    }

    /**
     * Keeps the item so that onTrackReady can pass it on with the result.
     */
    Audio367168DownloadListener(Audio367168 activity, AudioItem item)
    {
        this$0 = activity;
        audioItem = item;
    }

    final Audio367168 this$0;
    final AudioItem audioItem;
}
