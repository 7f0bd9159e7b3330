package com.mivorio.alkitab;

final class Audio366446$17
  implements TrackInfoListener
{
  final Audio366446 this$0;
  final AudioItem item;
  
  Audio366446$17(Audio366446 paramAudio366446, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio366446;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio366446.access$5300(this.this$0);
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
    Audio366446.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio366446.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
