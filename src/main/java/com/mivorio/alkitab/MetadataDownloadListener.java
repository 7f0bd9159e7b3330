package com.mivorio.alkitab;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio366515 outer;
	final AudioItem item;

	MetadataDownloadListener(Audio366515 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadFailed(String url, int code)
	{
		// Only these two codes record the url in lastBadHtml. All other failure codes are
		// ignored.
		switch (code)
		{
		default:
			return;
		case MetadataFetchTask.FAILED:
		case MetadataFetchTask.NOT_STATUS_PAGE:
			outer.lastBadHtml = url;
			return;
		}
	}
}
