/*
 * Passes a metadata download's outcome to Audio366623: a completed download goes with its item to
 * showTrackInfo, and a failure may record the url.
 */
package com.mivorio.alkitab;

final class ItemDownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Audio366623 audio;


	ItemDownloadListener(Audio366623 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onDownloadFailed(String url, int statusCode) {
		// Only these two status codes record the url
		if (statusCode == MetadataFetchTask.NOT_STATUS_PAGE ||
				statusCode == MetadataFetchTask.FAILED) {
			audio.lastBadHtml = url;
		}
	}


	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// The item given at construction is passed along with the result.
		audio.showTrackInfo(item, result);
	}
}
