/*
 * Closes dialog 3 on the owning Audio366872 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366872TrackInfoErrorTask implements Runnable
{
    final Audio366872 owner;
    
    Audio366872TrackInfoErrorTask(Audio366872 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
