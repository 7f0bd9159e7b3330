/*
 * Closes dialog 3 on the Audio366461 screen, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366461ToastErrorTask implements Runnable {
	final Audio366461 activity;

	Audio366461ToastErrorTask(Audio366461 audio366461) {
		this.activity = audio366461;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
