package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio365952ToastErrorTask implements Runnable {
	final Audio365952 this$0;

	Audio365952ToastErrorTask(final Audio365952 param1) {
		this.this$0 = param1;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast is shown in place of the track-info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
