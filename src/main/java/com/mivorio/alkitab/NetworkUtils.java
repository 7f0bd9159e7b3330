package com.mivorio.alkitab;

import android.os.Environment;

/**
 * Checks the cache makes before it reads, downloads or deletes cached tracks. They take no
 * Context, so they read the external storage state, where the cached tracks are kept.
 */
public class NetworkUtils {

	/** Cached files can be read. */
	public static boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Queued items may be sent to download. */
	public static boolean isDownloadAllowed() {
		// No setting limits downloads (to Wi-Fi, say), so they are allowed whenever the cache can
		// be written.
		return isAvailable();
	}

	/** The cache folder can be written, as a download or a delete needs. */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
