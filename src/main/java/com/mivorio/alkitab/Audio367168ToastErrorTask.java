package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio367168ToastErrorTask implements Runnable
{
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio367168ToastErrorTask(Audio367168 activity)
	{
		this$0 = activity;
	}

	final Audio367168 this$0;
}
