package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366476ToastErrorTask
	implements Runnable {
	final Audio366476 owner;

	Audio366476ToastErrorTask(Audio366476 audio366476) {
		owner = audio366476;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first, as in the other paths.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
