/*
 * Ends a failed lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367167ToastErrorTask implements Runnable {
	
	final Audio367167 owner;
	
	Audio367167ToastErrorTask(Audio367167 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
