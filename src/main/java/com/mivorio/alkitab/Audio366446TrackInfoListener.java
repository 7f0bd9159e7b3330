/*
 * Fills the page's track info fields for one item once its tags load, then opens dialog 2. Title
 * and description come from the item, while artist, album and year come from the tags. The pending
 * task and item are cleared first, and the controls are refreshed only after showingTrackInfo is
 * true.
 */
package com.mivorio.alkitab;

final class Audio366446TrackInfoListener
  implements TrackInfoListener
{
  final Audio366446 activity;
  final AudioItem item;
  
  Audio366446TrackInfoListener(Audio366446 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so that an earlier
    // track's values do not remain.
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
    // Always blank on this path, whatever the tags hold.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set before updateControls so the controls see track info as showing.
    this.activity.showingTrackInfo = true;
    this.activity.updateControls();
    this.activity.showDialog(2);
  }
}
