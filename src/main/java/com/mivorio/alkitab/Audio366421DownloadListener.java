/*
 * Forwards a metadata download outcome for one AudioItem to its Audio366421 owner. A result goes
 * to showTrackInfo with the constructor's item, and some failure codes record the url on the
 * owner.
 */
package com.mivorio.alkitab;

final class Audio366421DownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio366421 activity;
	final AudioItem item;

	Audio366421DownloadListener(final Audio366421 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		// The item comes from the constructor, so each listener reports for one item only.
		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadFailed(final String url, final int statusCode) {
		// Only codes -3 and -1 keep the url. Any other code leaves lastBadHtml
		// unchanged.
		switch (statusCode) {
			case MetadataFetchTask.NOT_STATUS_PAGE:
			case MetadataFetchTask.FAILED:
				activity.lastBadHtml = url;
				break;
		}
	}
}
