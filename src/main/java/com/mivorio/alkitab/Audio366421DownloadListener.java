package com.mivorio.alkitab;

/**
 * Download callback for fetching track info about one item.
 */
final class Audio366421DownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio366421 this$0;
	final AudioItem item;

	Audio366421DownloadListener(final Audio366421 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		this$0.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadFailed(final String html, final int statusCode) {
		// Only codes -3 and -1 keep the returned page. Any other code leaves lastBadHtml
		// unchanged.
		switch (statusCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;
		}
	}
}
