package com.mivorio.alkitab;

final class Audio366446TrackInfoListener
  implements TrackInfoListener
{
  final Audio366446 this$0;
  final AudioItem item;
  
  Audio366446TrackInfoListener(Audio366446 paramAudio366446, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio366446;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null; this.this$0.gettingTrackInfo = null;
    this.this$0.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.updateControls();
    this.this$0.showDialog(2);
  }
}
