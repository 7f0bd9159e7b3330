/*
 * Closes dialog 3 on the owner and shows unable_to_get_track_info as a long toast, with the owner
 * as the Context.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366421ToastErrorTask implements Runnable {

	final Audio366421 activity;

	Audio366421ToastErrorTask(final Audio366421 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
