package com.mivorio.alkitab;

import java.net.BindException;
import java.util.concurrent.Callable;

/**
 * The track arrays name port 8765 on this machine. Another test run may hold it for a while, so a
 * test that serves the arrays' urls waits for it rather than failing at once.
 */
final class TrackPort {

	static final int PORT = 8765;

	private TrackPort() {
	}

	static <T> T take(Callable<T> server) throws Exception {
		for (int attempt = 0; ; attempt++) {
			try {
				return server.call();
			} catch (BindException e) {
				if (attempt == 600) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
}
