/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded, leaving the
 * task fields and the stored track info unchanged.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366446ToastErrorTask
  implements Runnable
{
  final Audio366446 activity;
  
  Audio366446ToastErrorTask(Audio366446 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
