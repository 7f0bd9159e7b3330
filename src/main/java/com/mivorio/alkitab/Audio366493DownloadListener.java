package com.mivorio.alkitab;

final class Audio366493DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Audio366493 activity;
  final AudioItem audioItem;

  Audio366493DownloadListener(Audio366493 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult downloadResult)
  {
    this.activity.showTrackInfo(this.audioItem, downloadResult);
  }
  
  @Override
  public final void onDownloadFailed(String url, int errorCode)
  {
    // Only error codes -3 and -1 keep the URL on the activity as lastBadHtml; other
    // codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = url;
  }
}
