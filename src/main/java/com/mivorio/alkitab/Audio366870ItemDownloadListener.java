/*
 * Forwards one item's metadata download to the Audio366870 screen: a result is shown with
 * showTrackInfo, and two failure codes keep the URL.
 */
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
    public final void onDownloadFailed(String url, int code)
    {
        // Only these two codes keep the url in lastBadHtml; other codes are ignored.
        switch (code)
        {
            case MetadataFetchTask.NOT_STATUS_PAGE:
            case MetadataFetchTask.FAILED:
                // NOT_STATUS_PAGE falls through to this line, so both codes share the assignment.
                // No break is needed because it is the last case.
                owner.lastBadHtml = url;
        }
    }
}
