/*
 * Runnable that removes dialog 3 from the held Audio366515, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio366515 outer;

	TrackInfoErrorTask(Audio366515 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
