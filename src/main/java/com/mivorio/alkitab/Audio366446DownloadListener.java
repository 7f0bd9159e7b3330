package com.mivorio.alkitab;

/**
 * Passes finished downloads to the activity. Status codes -3 and -1 store their string in
 * lastBadHtml; other codes are ignored.
 */
final class Audio366446DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Audio366446 this$0;
  final AudioItem item;
  
  Audio366446DownloadListener(Audio366446 paramAudio366446, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio366446;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.this$0.showTrackInfo(this.item, paramDownloadResult);
  }
  
  @Override
  public final void onDownloadFailed(String paramString, int paramInt)
  {
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.lastBadHtml = paramString;
  }
}
