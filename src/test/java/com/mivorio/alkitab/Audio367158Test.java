/*
 * Checks that page Audio367158 shows a live item's own title when the item's status request gets a
 * 404, and that it asks the host only once over two requests. A one-item list is saved under the
 * page's file name, so the page loads it without a feed. The host answers every path with a 404
 * and counts requests. The info entry is then run twice through onContextItemSelected. After each
 * step, settle drains started services and the main looper, and async tasks run inline on the
 * calling thread.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Page 367158's live stream whose status page cannot be had: its own listener class handles it. */
@RunWith(RobolectricTestRunner.class)
public class Audio367158Test {

	private final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	private <T extends Service> T bound(Class<T> serviceClass, Intent intent) {
		// The binder is registered for this exact intent, so only a bind with an equal intent gets
		// it; the service comes back through the binder's reference.
		ServiceBinder<T> binder = (ServiceBinder<T>) Robolectric.buildService(serviceClass).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
		return binder.serviceRef.get();
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Handling one intent may start more, so the queue is drained until empty; only the page's
		// playlist manager is run, and other started services are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(Audio367158_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio367158_PlaylistManager.class, intent).create().handleIntent();
			}
			// Idled after each intent so the manager's broadcasts reach the page.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theItemAloneIsShownAndTheStreamIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// The host listens on TrackPort.PORT; the count checked at the end is only right if that
		// is the port in the saved url.
		HttpServer host = TrackPort.take(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", TrackPort.PORT), 0));
		host.createContext("/", exchange -> {
			asked.incrementAndGet();
			// A 404 with no body, so every status request fails.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		host.start();
		try {
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			bound(AudioService.class, new Intent("com.mivorio.alkitab.audio.action.START", null, app, AudioService.class));
			bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
			// A saved list, so the page needs no feed.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio367158/playlist_832659_670689_367158", "");
			// The file has the name the page asks its manager for, so LOAD finds it and nothing
			// needs expanding.
			new Playlist.PlaylistLoader(expander.expand(new String[] {"http://localhost:8765/live"}, new String[] {"Radio"},
					new String[] {""}, new String[] {"live"}).build()).save(app, "Audio367158_playlist.json");
			ActivityController<Audio367158> page = Robolectric.buildActivity(Audio367158.class).setup();
			settle();

			for (int round = 0; round < 2; round++) {
				// Item id 0 is the first row and group 6 the track info group, as the page's
				// context menu sets them.
				RoboMenuItem info = new RoboMenuItem(0);
				info.setGroupId(6);
				page.get().onContextItemSelected(info);
				settle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
				assertEquals("Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
				dialog.dismiss();
				// Removing dialog 2 makes the second round build it anew.
				page.get().removeDialog(2);
			}
			// Both rounds showed the dialog, but only the first reached the host.
			assertEquals(1, asked.get());
		} finally {
			host.stop(0);
		}
	}
}
