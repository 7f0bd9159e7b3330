package com.mivorio.alkitab;

final class Audio367168DownloadListener implements MetadataFetchTask.DownloadListener
{
    
    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        owner.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadFailed(String url, int code)
    {
        // Only these two codes record the url in lastBadHtml; all other codes are ignored.
        if(code == MetadataFetchTask.NOT_STATUS_PAGE || code == MetadataFetchTask.FAILED)
            owner.lastBadHtml = url;
    }

    /**
     * Keeps the item so that onDownloadComplete can pass it on with the result.
     */
    Audio367168DownloadListener(Audio367168 activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    final Audio367168 owner;
    final AudioItem audioItem;
}
