/*
 * Closes dialog 3 on the Audio366493 screen, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366493ToastErrorTask
  implements Runnable
{
  final Audio366493 activity;

  Audio366493ToastErrorTask(Audio366493 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
