/*
 * When run, removes the owner's dialog 3 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366261ToastErrorTask implements Runnable
{
	final Audio366261 owner;

	Audio366261ToastErrorTask(final Audio366261 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
