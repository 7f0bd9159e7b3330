package com.mivorio.alkitab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Page 366872's cache pass, which looks at every tracked cache item, not only downloaded ones. */
@RunWith(RobolectricTestRunner.class)
public class Audio366872Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	private <T extends Service> T bound(Class<T> serviceClass, Intent intent) {
		ServiceBinder<T> binder = (ServiceBinder<T>) Robolectric.buildService(serviceClass).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
		return binder.serviceRef.get();
	}

	/** Runs the page's playlist manager on what it was sent; answers whether a download started for uri. */
	private boolean settle(String uri) {
		boolean downloading = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			shadowOf(Looper.getMainLooper()).idle();
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio366872_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio366872_PlaylistManager.class, intent).create().handleIntent();
			}
			downloading |= name.equals(FileDownloader.class.getName())
					&& uri.equals(intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI"));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return downloading;
	}

	@Test
	public void aTrackLeftQueuedIsSentToDownloadWhenThePageComesBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bound(AudioService.class, new Intent("com.mivorio.alkitab.audio.action.START", null, app, AudioService.class));
		AudioCacheService cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// A saved list, so the page needs no feed.
		String remote = "http://localhost:8765/tracks/remote2.mp3";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio366872/playlist_832659_670689_366872", "");
		new Playlist.PlaylistLoader(expander.expand(new String[] {remote}, new String[] {"Remote"}, new String[] {""},
				new String[] {"remote"}).build()).save(app, "Audio366872_playlist.json");

		ActivityController<Audio366872> page = Robolectric.buildActivity(Audio366872.class).setup();
		settle(remote);
		cache.setStatus(remote, CacheItem.CacheState.QUEUED);
		page.pause().stop().start().resume();
		assertTrue(settle(remote));
	}
}
