package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366476ToastErrorTask
	implements Runnable {
	final Audio366476 this$0;

	Audio366476ToastErrorTask(Audio366476 audio366476) {
		this$0 = audio366476;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other paths.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
