/*
 * Closes dialog 3 on the Audio367156 screen, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367156TrackInfoErrorTask implements Runnable
{

    final Audio367156 audio;

    Audio367156TrackInfoErrorTask(Audio367156 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
