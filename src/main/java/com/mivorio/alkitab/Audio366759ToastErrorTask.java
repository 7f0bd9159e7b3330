package com.mivorio.alkitab;

import android.widget.Toast;

final class Audio366759ToastErrorTask implements Runnable {

	final Audio366759 this$0;
	
	Audio366759ToastErrorTask(Audio366759 audio366759)
	{
		this$0 = audio366759;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
