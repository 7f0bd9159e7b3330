package com.mivorio.alkitab;

/**
 * What the cache knows of one track: whether its file is downloaded, the file's name in the
 * cache folder, and the track's state.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	/** A fresh item for keys the cache doesn't track, so callers never get null. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
