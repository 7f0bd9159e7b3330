/*
 * Passes one item's metadata download outcome to its Audio367163 page: a completed result goes to
 * showTrackInfo with the item, and a failed URL may be kept in lastBadHtml.
 */
package com.mivorio.alkitab;

final class Audio367163DownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio367163 activity;
    final AudioItem item;

    Audio367163DownloadListener(Audio367163 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String url, int code)
    {
        // Only codes -3 and -1 record url as lastBadHtml; any other code is ignored.
        if (code == MetadataFetchTask.NOT_STATUS_PAGE || code == MetadataFetchTask.FAILED)
        {
            // Each matching failure overwrites the URL stored before.
            activity.lastBadHtml = url;
        }
    }
}
