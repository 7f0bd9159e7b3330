package com.mivorio.alkitab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every page: it sets the page's content, owns its toolbar and the Up arrow that leads to
 * the page's parent, and calls the page's hooks once the page has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** The delay before a page loads its ads, so that they don't slow down its first frame. */
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a page's parent can be opened. A page holds one in a static field, so the answer
	 * for each key is worked out once for all its instances.
	 */
	public static class ParentChecker {

		private final Map<String, Boolean> reachable = new HashMap<>();

		public synchronized boolean isReachable(MivorioActivity activity, String key) {
			Boolean known = reachable.get(key);
			if (known == null) {
				known = activity.findParentClass() != null;
				reachable.put(key, known);
			}
			return known;
		}
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/** A colour of -1 means none is known: the page then takes its colours from its theme. */
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The page's own onCreate has inflated its views by now.
		onToolbarSwatchReady(-1, -1);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass();
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first of the parent class names that is an activity of this program, or null. */
	private Class<?> findParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (MivorioActivity.class.isAssignableFrom(parent) && parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// Try the next name.
			}
		}
		return null;
	}
}
