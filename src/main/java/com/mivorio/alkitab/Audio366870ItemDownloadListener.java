package com.mivorio.alkitab;

final class Audio366870ItemDownloadListener implements MetadataFetchTask.DownloadListener
{
    private Audio366870 owner;
    private AudioItem item;

    Audio366870ItemDownloadListener(Audio366870 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String cacheFilename, int errorCode)
    {
        // Only codes -3 and -1 keep the cache filename as the track info HTML; other codes are
        // ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastBadHtml = cacheFilename;
        }
    }
}
