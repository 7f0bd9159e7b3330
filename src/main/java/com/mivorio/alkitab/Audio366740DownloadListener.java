/*
 * Passes one item's metadata download outcome to the Audio366740 screen: a result is shown through
 * showTrackInfo, and some failure codes record the URL.
 */
package com.mivorio.alkitab;

final class Audio366740DownloadListener
	implements MetadataFetchTask.DownloadListener
{
	final Audio366740 owner;
	final AudioItem item;

	Audio366740DownloadListener(Audio366740 audio366740, AudioItem audioItem)
	{
		this.owner = audio366740;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
	{
		// The item stored at construction is passed with the result, so the info matches that
		// item.
		this.owner.showTrackInfo(this.item, downloadResult);
	}

	/**
	 * Only error codes -3 and -1 record the URL; other codes are ignored.
	 */
	@Override
	public final void onDownloadFailed(String url, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			this.owner.lastBadHtml = url;
	}
}
