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
		// Only codes -1 and -3 record the url in lastBadHtml. All other failure codes are
		// ignored.
		switch (code)
		{
		default:
			return;
		case -1:
		case -3:
			outer.lastBadHtml = url;
			return;
		}
	}
}
