/*
 * Removes dialog 3 from its Audio367168 page and shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367168ToastErrorTask implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio367168ToastErrorTask(Audio367168 activity)
	{
		owner = activity;
	}

	final Audio367168 owner;
}
