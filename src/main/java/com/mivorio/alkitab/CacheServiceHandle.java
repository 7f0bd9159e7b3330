package com.mivorio.alkitab;

/** The cache service as the pages and the cache maps see it. */
public interface CacheServiceHandle {

	/** Told of every state set on a cache item. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
