package com.mivorio.alkitab;

import android.widget.Toast;

/**
 * Failure path for fetching track info.
 */
final class Audio366421ToastErrorTask implements Runnable {

	final Audio366421 this$0;

	Audio366421ToastErrorTask(final Audio366421 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
