package com.mivorio.alkitab;

/**
 * Passes finished downloads to the activity. Status codes -3 and -1 store their url in
 * lastBadHtml; other codes are ignored.
 */
final class Audio366446DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Audio366446 activity;
  final AudioItem item;
  
  Audio366446DownloadListener(Audio366446 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onDownloadFailed(String url, int code)
  {
    if ((code != MetadataFetchTask.NOT_STATUS_PAGE) && (code != MetadataFetchTask.FAILED)) {
      return;
    }
    this.activity.lastBadHtml = url;
  }
}
