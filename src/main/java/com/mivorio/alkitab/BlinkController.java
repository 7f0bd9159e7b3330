package com.mivorio.alkitab;

import android.os.Handler;
import android.os.Looper;

/** Calls a tick on the main thread at a steady pace until stopped, e.g. to blink a paused time. */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Screens call this on every Paused broadcast, so a running blink is left as it is. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(step, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(step);
	}
}
