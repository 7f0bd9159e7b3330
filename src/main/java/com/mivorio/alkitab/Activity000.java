/*
 * Lists this app's activities whose class names begin with the package name plus ".Audio", titled
 * by their manifest labels, and opens the one tapped. The list is built in onStart only while
 * pageClassNames is empty, and each tap starts the activity whose class name sits at that list
 * position.
 */
package com.mivorio.alkitab;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page, where the program starts: it lists the audio pages that the manifest declares, by
 * their titles, and opens the one chosen.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	/**
	 * Filled in the same order as the titles, so list position n maps to entry n.
	 */
	private final List<String> pageClassNames = new ArrayList<>();

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the page comes back into view; this check stops the scan from
		// adding every page a second time. If no activity matches, the list stays empty and the
		// scan runs again on the next start.
		if (pageClassNames.isEmpty()) {
			showPages();
		}
	}

	private void showPages() {
		List<CharSequence> titles = new ArrayList<>();
		PackageManager packageManager = getPackageManager();
		try {
			ActivityInfo[] activities = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo activity : activities) {
				// For example, com.mivorio.alkitab.Audio365950 matches, while
				// com.mivorio.alkitab.Activity000 does not.
				if (activity.name.startsWith(getPackageName() + ".Audio")) {
					pageClassNames.add(activity.name);
					titles.add(activity.loadLabel(packageManager));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for the app's own package, so failure is not handled here and is
			// thrown as unchecked.
			throw new IllegalStateException(e);
		}
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Titles and class names were added together, so the tapped position indexes the matching
		// class name.
		startActivity(new Intent().setClassName(this, pageClassNames.get(position)));
	}
}
