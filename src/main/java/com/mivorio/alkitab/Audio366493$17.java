package com.mivorio.alkitab;

final class Audio366493$17
  implements TrackInfoListener
{
  final Audio366493 activity;
  final AudioItem audioItem;

  Audio366493$17(Audio366493 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Title and description always come from the audio item. Without track info, artist, album and
    // year are blanked so values from an earlier track cannot stay shown.
    this.activity.removeDialog(3);
    Audio366493.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Audio366493.updateTrackInfoView(this.activity);
    this.activity.showingTrackInfo = true;
    Audio366493.prepareTrackInfo(this.activity);
    this.activity.showDialog(2);
  }
}
