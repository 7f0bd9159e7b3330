package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367163ToastErrorTask
    implements Runnable
{

    final Audio367163 this$0;

    Audio367163ToastErrorTask(Audio367163 audio367163)
    {
        this$0 = audio367163;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a toast instead of the track info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
