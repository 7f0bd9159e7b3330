/*
 * Receives the result of a metadata download for one AudioItem. On success it passes the result to
 * the owner's showTrackInfo; on a failure with code NOT_STATUS_PAGE or FAILED it stores the url in
 * the owner's lastBadHtml.
 */
package com.mivorio.alkitab;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio366872 owner;
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio366872 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onDownloadFailed(String url, int code)
	{
		switch (code)
		{
			// Only these two codes record the url. All other codes are ignored.
			case MetadataFetchTask.NOT_STATUS_PAGE:
			case MetadataFetchTask.FAILED:
				owner.lastBadHtml = url;
				break;
		}
    }
    
    @Override
    public void onDownloadComplete(DownloadResult result)
    {
    	owner.showTrackInfo(item, result);
    }
}
