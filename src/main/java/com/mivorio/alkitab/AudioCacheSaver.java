package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under the FILENAME extra to that file.
 * The outcome is broadcast as SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	private Cancellable cancelSignal;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, which on API 26+ wants startForeground soon after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_saver_notification,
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
		String fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String outcome = "ERROR";
		if (map != null) {
			cancelSignal = new CancelFlag();
			try {
				map.save(this, fileName, cancelSignal);
				outcome = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.alkitab.AudioCacheSaver.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
