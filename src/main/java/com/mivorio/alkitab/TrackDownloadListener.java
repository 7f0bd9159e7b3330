/*
 * Download callback for one AudioItem that passes a finished result to showTrackInfo and remembers
 * the URL after certain failures.
 */
package com.mivorio.alkitab;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener
{

    final Audio367156 audio;
    final AudioItem item;

    TrackDownloadListener(Audio367156 audio, AudioItem audioitem)
    {
        super();
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void onDownloadComplete(DownloadResult result)
    {
        // The item kept from construction goes along with the result.
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onDownloadFailed(String url, int code)
    {
        // only these two codes keep the url
        if (code == MetadataFetchTask.NOT_STATUS_PAGE || code == MetadataFetchTask.FAILED)
        {
            audio.lastBadHtml = url;
        }
    }
}
