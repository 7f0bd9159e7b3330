package com.mivorio.alkitab;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
final class Audio366504ToastErrorTask
    implements Runnable
{

    final Audio366504 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio366504ToastErrorTask(Audio366504 audio366493)
    {
        this$0 = audio366493;
    }
}
