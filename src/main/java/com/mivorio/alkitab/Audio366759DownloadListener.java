/*
 * Passes one item's metadata download outcome to the Audio366759 screen: a result goes to
 * showTrackInfo, and some failures store the URL in lastBadHtml.
 */
package com.mivorio.alkitab;

import com.mivorio.alkitab.MetadataFetchTask.DownloadListener;

final class Audio366759DownloadListener implements DownloadListener {

	final Audio366759 activity;
	final AudioItem item;

	Audio366759DownloadListener(Audio366759 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// The item bound at construction travels with the result, so the dialog shows that item.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadFailed(String url, int code) {
		// Only failure codes -3 and -1 store the URL. Other failures leave lastBadHtml unchanged.
		if (code == MetadataFetchTask.NOT_STATUS_PAGE || code == MetadataFetchTask.FAILED) {
			activity.lastBadHtml = url;
		}
	}
}
