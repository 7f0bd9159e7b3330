/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields and swaps dialog
 * 3 for dialog 2. Title and description come from the item whichever branch runs; artist, album
 * and year come from the TrackInfo or are blank.
 */
package com.mivorio.alkitab;

final class Audio366493TrackInfoListener
  implements TrackInfoListener
{
  final Audio366493 activity;
  final AudioItem audioItem;

  Audio366493TrackInfoListener(Audio366493 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    // Both references are cleared before updateControls runs, so it sees them as null.
    this.activity.infoTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    // A null TrackInfo gives empty strings, so none of the three fields keeps an earlier track's
    // text.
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
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Called only after showingTrackInfo and every info field are set, so it sees this item's
    // values and a true flag.
    this.activity.updateControls();
    this.activity.showDialog(2);
  }
}
