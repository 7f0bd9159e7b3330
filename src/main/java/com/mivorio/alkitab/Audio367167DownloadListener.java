/*
 * Gets the outcome of a metadata download for one item. A completed download goes to the owner's
 * showTrackInfo together with the item. A failure shows nothing and at most stores the url in the
 * owner's lastBadHtml.
 */
package com.mivorio.alkitab;

final class Audio367167DownloadListener implements MetadataFetchTask.DownloadListener {
	
	final AudioItem item;
	final Audio367167 owner;
	
	Audio367167DownloadListener(Audio367167 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadFailed(String url, int statusCode) {
		// Only status codes -3 and -1 record the URL; all other codes are ignored.
		switch (statusCode) {
		// Both named cases store the same url and there is no default branch.
		case MetadataFetchTask.NOT_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		case MetadataFetchTask.FAILED:
			owner.lastBadHtml = url;
			break;
		}
	}
}
