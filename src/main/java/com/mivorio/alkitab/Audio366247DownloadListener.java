/*
 * Forwards the outcome of one item's metadata download to its page: a finished download goes to
 * showTrackInfo with the item bound at creation, and two failure codes record the url in
 * lastBadHtml.
 */
package com.mivorio.alkitab;

final class Audio366247DownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio366247 owner;
	final AudioItem item;

	Audio366247DownloadListener(Audio366247 audio366247, AudioItem audioitem) {
		owner = audio366247;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult d) {
        // The item comes from this listener, not from the result.
        owner.showTrackInfo(item, d);
	}

	@Override
	public final void onDownloadFailed(String url, int code) {
		// Only these two codes keep the url; all other codes are ignored.
		switch (code) {
		case MetadataFetchTask.NOT_STATUS_PAGE:
		case MetadataFetchTask.FAILED:
			owner.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
