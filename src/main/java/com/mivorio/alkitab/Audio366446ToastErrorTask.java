package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366446ToastErrorTask
  implements Runnable
{
  final Audio366446 this$0;
  
  Audio366446ToastErrorTask(Audio366446 paramAudio366446)
  {
    this.this$0 = paramAudio366446;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
