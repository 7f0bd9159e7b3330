/*
 * Loads an audio cache map from the file named in the request intent on a background worker thread
 * and registers it with AudioCacheService. Each outcome (loaded, cancelled, file not found, error)
 * is sent as a local broadcast that carries the request's extras. A cancel intent is handled in
 * onStartCommand on the main thread by firing the shared cancelSignal, which the running load
 * polls.
 */
package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	/**
	 * Signal of the load now running; shared between the worker thread, which creates it, and the
	 * main thread, which cancels it.
	 */
	private Cancellable cancelSignal;
	private LocalBroadcastManager broadcaster;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (cancelSignal != null) {
			cancelSignal.cancel();
			cancelSignal = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel intent still reaches this queue after onStartCommand has acted on it, so it
		// is dropped here.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fileName = intent
				.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
		// A missing or empty file name skips loading and falls through to the error broadcast at
		// the end.
		if ((fileName != null) && (fileName.length() > 0)) {
			Cancellable signal = new CancelFlag();
			cancelSignal = signal;
			try {
				AudioCacheMap map = new AudioCacheMap(null);
				map.load(this, fileName, signal);
				if (signal.isCancelled()) {
					// Send a broadcast saying that the operation was cancelled.
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheLoader.BROADCAST_CANCELLED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					// Set explicitly, so the cancelled broadcast names the file even after the
					// copied extras are merged in.
					broadcast.putExtra("com.mivorio.alkitab.extra.FILENAME",
							fileName);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				// The map is registered only when the load was not cancelled.
				AudioCacheService.putCacheMap(fileName, map);
				// Send a broadcast saying that we loaded the file.
				Intent broadcast = new Intent();
				broadcast.setAction(AudioCacheLoader.BROADCAST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (FileNotFoundException e) {
				// Send a broadcast saying that the file was not found.
				Intent broadcast = new Intent();
				broadcast.setAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// Other read errors fall through to the generic error broadcast below.
				e.printStackTrace();
			}
		}
		// Send a broadcast saying that there was an error loading the file.
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheLoader.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null)
					&& action.equals(ACTION_CANCEL)) {
				if (cancelSignal != null) {
					cancelSignal.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_PREFIX = "com.mivorio.alkitab.AudioCacheLoader.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_LOADED = ACTION_PREFIX
			+ "broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = ACTION_PREFIX
			+ "broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = ACTION_PREFIX
			+ "broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	
}
