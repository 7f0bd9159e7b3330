/*
 * Routes one item's metadata download back to its Audio367160 page: success goes to showTrackInfo
 * with the item, and a failure may record the URL.
 */
package com.mivorio.alkitab;

final class Audio367160DownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Audio367160 activity;
	Audio367160DownloadListener(
			Audio367160 activity,
			final AudioItem item) {
		this.activity = activity;
        this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadFailed(String url, int connectionStatus) {
		// Remember the URL of the failed download
		switch (connectionStatus) {
			// Any other status leaves lastFailedUrl holding its earlier value.
			case MetadataFetchTask.NOT_STATUS_PAGE:
			case MetadataFetchTask.FAILED:
				activity.lastFailedUrl = url;
				break;
			}
	}
}
