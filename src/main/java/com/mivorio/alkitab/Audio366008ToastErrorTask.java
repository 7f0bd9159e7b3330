package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366008ToastErrorTask implements Runnable {

    final Audio366008 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first so that it does not stay open behind the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio366008ToastErrorTask(Audio366008 audio366008)
    {
        outer = audio366008;
    }
}
