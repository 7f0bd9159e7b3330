/*
 * Closes dialog 3 on the owner and shows unable_to_get_track_info as a long toast, with the owner
 * as the Context.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio365950ToastErrorTask implements Runnable {
	final Audio365950 owner;

	Audio365950ToastErrorTask(final Audio365950 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
