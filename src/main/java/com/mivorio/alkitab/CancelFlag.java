package com.mivorio.alkitab;

/** A Cancellable that only records the request; the work checks it between steps. */
public class CancelFlag implements Cancellable {

	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
