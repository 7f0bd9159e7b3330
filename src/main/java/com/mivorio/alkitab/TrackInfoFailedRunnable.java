/*
 * Removes dialog 3 on the given Audio366624 and shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	TrackInfoFailedRunnable(Audio366624 audio366624) {
		super();
		this.audio = audio366624;
	}
	
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio366624 audio;
}
