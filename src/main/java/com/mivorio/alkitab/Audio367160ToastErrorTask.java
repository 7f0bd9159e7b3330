/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast instead of
 * opening the track info dialog.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367160ToastErrorTask implements Runnable {
	final Audio367160 activity;

	Audio367160ToastErrorTask(Audio367160 activity) {
        this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}
}
