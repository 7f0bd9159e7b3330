package com.mivorio.alkitab;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the item
 * KEY gets the downloaded flag, the file at PATH and the DOWNLOADED state, and the file is saved.
 * It broadcasts SAVED with the key, path and autoplay extras, or CANCELLED or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {

	private Cancellable cancelSignal;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, which on API 26+ wants startForeground soon after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_updater_notification,
					new NotificationCompat.Builder(this, "audio_cache")
							.setSmallIcon(android.R.drawable.stat_notify_sync)
							.setContentTitle(getString(R.string.app_name))
							.build());
		}
	}

	@Override
	public void onDestroy() {
		if (cancelSignal != null) cancelSignal.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.mivorio.alkitab.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.alkitab.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.alkitab.extra.PATH");
		cancelSignal = new CancelFlag();
		String outcome = "ERROR";
		try {
			// A map still registered is changed in place, so the service sees the change when it
			// selects that file again; otherwise the saved file is read first.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.load(this, fileName, cancelSignal);
				} catch (FileNotFoundException e) {
					// Nothing saved yet: the map starts empty.
				}
			}
			map.setDownloaded(key, true);
			map.setFileName(key, new File(path).getName());
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName, cancelSignal);
			outcome = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.mivorio.alkitab.AudioCacheUpdater.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.alkitab.extra.KEY", key);
		if ("SAVED".equals(outcome)) {
			broadcast.putExtra("com.mivorio.alkitab.extra.PATH", path);
			broadcast.putExtra("com.mivorio.alkitab.extra.AUTOPLAY",
					intent.getBooleanExtra("com.mivorio.alkitab.extra.AUTOPLAY", false));
			broadcast.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
					(PendingIntent) intent.getParcelableExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
