/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio366623 audio;


	TrackInfoErrorRunnable(Audio366623 audio) {
		this.audio = audio;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
