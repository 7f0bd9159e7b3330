package com.mivorio.alkitab;

final class Audio366493FallbackTask
  implements Runnable
{
  final Audio366493 activity;
  final AudioItem audioItem;

  Audio366493FallbackTask(Audio366493 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Shows only the item's title and description. Unlike the listener path, updateControls runs
    // here before the fields are filled.
    this.activity.removeDialog(3);
    this.activity.infoTask = null; this.activity.pendingItem = null;
    this.activity.updateControls();
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
