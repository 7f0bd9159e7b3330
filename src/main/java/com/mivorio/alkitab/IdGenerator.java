package com.mivorio.alkitab;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes. PendingIntents with equal intents and codes are merged, so each one
 * gets its own code.
 */
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	public static int nextId() {
		return last.incrementAndGet();
	}
}
