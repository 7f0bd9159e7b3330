/*
 * Closes dialog 3 on the Audio367158 screen, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367158ToastErrorTask implements Runnable {
    final Audio367158 outer;

    Audio367158ToastErrorTask(Audio367158 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
