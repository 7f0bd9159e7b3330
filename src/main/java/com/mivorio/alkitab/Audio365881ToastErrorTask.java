/*
 * Closes dialog 3 on the owner, then shows the unable_to_get_track_info text as a long toast, with
 * the owner as its Context.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio365881ToastErrorTask implements Runnable {
    final Audio365881 audio;

    Audio365881ToastErrorTask(Audio365881 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
