/*
 * Opens dialog 2 for an item whose tags could not be read. It closes dialog 3, clears the pending
 * task and item, refreshes the controls, and then shows the item's title and description with
 * every other field blank.
 */
package com.mivorio.alkitab;

final class Audio366446FallbackTask
  implements Runnable
{
  final Audio366446 activity;
  final AudioItem item;
  
  Audio366446FallbackTask(Audio366446 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
    // Runs before showingTrackInfo is set, so it sees the earlier value, unlike in the listener.
    this.activity.updateControls();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
