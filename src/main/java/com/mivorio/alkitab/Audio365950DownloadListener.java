package com.mivorio.alkitab;

final class Audio365950DownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio365950 this$0;
	private final AudioItem item;

	Audio365950DownloadListener(final Audio365950 param1, final AudioItem audioItem) {
		this.this$0 = param1;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		this.this$0.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onDownloadFailed(final String string, final int n) {
		// Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other codes leave
		// the previously stored value in place.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = string;
		}
	}
}
