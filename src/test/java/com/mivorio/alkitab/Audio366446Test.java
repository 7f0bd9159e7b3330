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

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Page 366446's own rule for a live stream whose status page cannot be had: unlike the other
 * pages it says so in a toast, and it remembers the stream so the next request shows the
 * track's own text without fetching again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio366446Test {

	/** Hands the service's binder to the page's bind, as the system would. */
	private static void serve(Class<? extends Service> serviceClass, String action) {
		Application app = RuntimeEnvironment.getApplication();
		Service service = Robolectric.buildService(serviceClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
				new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));
	}

	@Test
	public void aLiveStreamWithoutStatusPageIsToldOnceThenShownFromTheTrack() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		serve(AudioService.class, "com.mivorio.alkitab.audio.action.START");
		serve(AudioCacheService.class, null);
		Audio366446 screen = Robolectric.buildActivity(Audio366446.class).setup().get();
		String url;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			url = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		}
		AudioItem live = new AudioItem(url, "Live radio", "An endless stream", AudioItem.TrackType.LIVE);

		screen.gettingTrackInfo = live;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_stream_info), ShadowToast.getTextOfLatestToast());
		assertEquals(url, screen.lastBadHtml);

		screen.gettingTrackInfo = live;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Live radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}
}
