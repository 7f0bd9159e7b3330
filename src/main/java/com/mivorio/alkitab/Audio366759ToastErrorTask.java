/*
 * Closes dialog 3 on the Audio366759 screen, then shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366759ToastErrorTask implements Runnable {

	final Audio366759 activity;
	
	Audio366759ToastErrorTask(Audio366759 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
