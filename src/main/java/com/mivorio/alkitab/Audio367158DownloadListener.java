package com.mivorio.alkitab;

final class Audio367158DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio367158 outer;
    final AudioItem item;

    Audio367158DownloadListener(Audio367158 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadFailed(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the URL and show the item alone, so the progress
        // dialog does not stay up. Any other code, for example -2, returns without change.
        if (errorCode != MetadataFetchTask.NOT_STATUS_PAGE) {
            switch (errorCode) {
                case MetadataFetchTask.FAILED: {
                    break;
                }
                default: {
                    return;
                }
            }
        }
        outer.lastBadHtml = url;
        outer.showTrackInfo(item, DownloadResult.empty());
    }
}
