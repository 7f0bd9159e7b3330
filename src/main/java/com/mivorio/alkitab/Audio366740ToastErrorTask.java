/*
 * Closes dialog 3 on the Audio366740 screen, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366740ToastErrorTask
	implements Runnable
{
	final Audio366740 owner;

	Audio366740ToastErrorTask(Audio366740 audio366740)
	{
		this.owner = audio366740;
	}

	/**
	 * Dialog 3 is removed before the toast is shown.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
