/*
 * Passes a metadata download's outcome to its Audio366261 owner for one AudioItem: a completed
 * result goes to showTrackInfo, while a NOT_STATUS_PAGE or FAILED code stores the url in
 * lastMetadataHtml.
 */
package com.mivorio.alkitab;

final class Audio366261DownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio366261 owner;
	final AudioItem item;

	Audio366261DownloadListener(final Audio366261 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadFailed(final String url, final int statusCode)
	{
		// Only codes -3 and -1 store the url in lastMetadataHtml. Every other failure code is
		// ignored.
		switch (statusCode)
		{
		case MetadataFetchTask.NOT_STATUS_PAGE:
			owner.lastMetadataHtml = url;
			break;
		case MetadataFetchTask.FAILED:
			owner.lastMetadataHtml = url;
			break;
		default:
			break;
		}
	}
}
