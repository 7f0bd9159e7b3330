package com.mivorio.alkitab;

final class Audio365952DownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio365952 owner;
	private final AudioItem item;

	Audio365952DownloadListener(final Audio365952 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		this.owner.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onDownloadFailed(final String url, final int code) {
		// Only these two failure codes keep the url in lastBadHtml. Other codes leave
		// the previously stored value in place.
		if (code == MetadataFetchTask.NOT_STATUS_PAGE || code == MetadataFetchTask.FAILED) {
			this.owner.lastBadHtml = url;
		}
	}
}
