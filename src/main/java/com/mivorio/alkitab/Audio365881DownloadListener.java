/*
 * Hands the result of a metadata download for one AudioItem back to its Audio365881 owner. A
 * finished download goes to showTrackInfo with the item fixed at construction, and some failures
 * record the url on the owner.
 */
package com.mivorio.alkitab;

final class Audio365881DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio365881 audio;
    final AudioItem item;

    Audio365881DownloadListener(Audio365881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // Passes the constructor's item rather than reading one from the owner, so this listener
        // reports for a single item only.
        audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadFailed(String url, int status) {
        // Only statuses -1 and -3 keep the url in lastBadHtml. Every other status is
        // ignored.
        switch (status) {
            case MetadataFetchTask.FAILED:
            case MetadataFetchTask.NOT_STATUS_PAGE:
                audio.lastBadHtml = url;
                return;
        }
    }
}
