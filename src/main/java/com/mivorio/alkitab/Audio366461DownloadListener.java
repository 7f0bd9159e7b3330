/*
 * Reports one item's metadata download to its page. A finished download goes to showTrackInfo with
 * the item bound at creation, and a failure with code -1 or -3 records the url in lastBadHtml.
 */
package com.mivorio.alkitab;

final class Audio366461DownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Audio366461 activity;

	Audio366461DownloadListener(Audio366461 audio366461, AudioItem audioItem) {
		this.activity = audio366461;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadFailed(String url, int code) {
		// Only codes -1 and -3 store the url. All other codes are ignored.
		switch(code) {
			case MetadataFetchTask.FAILED:
			case MetadataFetchTask.NOT_STATUS_PAGE: {
				this.activity.lastBadHtml = url;
				break;
			}
		}
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		// The item passed on is the one bound when this listener was made, not one taken from the
		// result.
		this.activity.showTrackInfo(this.item, downloadResult);
	}
}
