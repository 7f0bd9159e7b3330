package com.mivorio.alkitab;

/** Work that another thread may ask to stop. */
public interface Cancellable {

	void cancel();

	boolean isCancelled();
}
