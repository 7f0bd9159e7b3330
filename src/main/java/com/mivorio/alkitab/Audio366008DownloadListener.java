/*
 * Forwards the outcome of a metadata download for one AudioItem to its Audio366008 owner. A result
 * goes to onTrackInfoLoaded with the constructor's item, and only the NOT_STATUS_PAGE and FAILED
 * codes store the url in lastFailedUrl.
 */
package com.mivorio.alkitab;

final class Audio366008DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio366008              outer;
    final AudioItem        item;

    Audio366008DownloadListener(Audio366008 audio366008, AudioItem audioItem)
    {
        outer = audio366008;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadFailed(String url, int code)
    {
        // Codes 0, 1, 2 and any unlisted code do nothing. The two constants must differ from 0, 1
        // and 2, since duplicate case labels would not compile.
        switch(code)
        {
            case 0:
            case 1:
            case 2:
            default:
                break;

            case MetadataFetchTask.NOT_STATUS_PAGE:
            case MetadataFetchTask.FAILED:
                outer.lastFailedUrl = url;
                break;
        }
    }
}
