/*
 * Closes dialog 3 on the owner and shows unable_to_get_track_info as a long toast, with the owner
 * as the Context.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366247ToastErrorTask implements Runnable {
	final Audio366247 owner;

	Audio366247ToastErrorTask(Audio366247 audio366247) {
		owner = audio366247;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
