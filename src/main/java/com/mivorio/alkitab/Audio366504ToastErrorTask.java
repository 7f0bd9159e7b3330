/*
 * Closes dialog 3 on the owner and shows unable_to_get_track_info as a long toast, with the owner
 * as the Context.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366504ToastErrorTask
    implements Runnable
{

    final Audio366504 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio366504ToastErrorTask(Audio366504 audio366504)
    {
        owner = audio366504;
    }
}
