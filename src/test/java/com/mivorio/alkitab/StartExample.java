/*
 * A test with no asserts: it starts the home activity through HomeScreenTest.startHome, lays its
 * whole window out at a fixed phone size and saves a pixel image, so it fails only if starting,
 * drawing or writing throws.
 */
package com.mivorio.alkitab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the program's launcher activity and writes what its screen shows to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Activity000 home = HomeScreenTest.startHome();
		// Runs whatever the start posted to the main thread, so the drawn screen includes it.
		ShadowLooper.idleMainLooper();
		View screen = home.getWindow().getDecorView();
		// Exact specs force the decor view to 1080 by 1920 whatever window size the test runtime
		// gives; layout at the origin lets draw fill the same-sized bitmap.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which must already contain target.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
