/*
 * Checks the launcher entry: startHome resolves the package's launch intent, asserts that it names
 * Activity000 and brings that activity up; ScreenJobsTest reuses it to reach each page.
 */
package com.mivorio.alkitab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	static Activity000 startHome() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mivorio.alkitab");
		assertNotNull("the manifest names a launcher activity", launch);
		assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its toolbar and list
		// exist.
		return Robolectric.buildActivity(Activity000.class, launch).setup().get();
	}

	@Test
	public void launcherShowsItsToolbarAndThePageList() {
		Activity000 home = startHome();
		ActionBar bar = home.getSupportActionBar();
		assertNotNull(bar);
		assertEquals(home.getString(R.string.app_name), bar.getTitle().toString());
		// The home page shows no up arrow because it has no parent page.
		assertFalse("home has no parent", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		ListView list = (ListView) home.findViewById(R.id.screen_list);
		assertNotNull(list.getAdapter());
	}
}
