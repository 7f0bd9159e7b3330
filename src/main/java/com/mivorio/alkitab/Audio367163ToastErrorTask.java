/*
 * Ends a failed track-info lookup. It removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, with no info dialog.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367163ToastErrorTask
    implements Runnable
{

    final Audio367163 activity;

    Audio367163ToastErrorTask(Audio367163 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
