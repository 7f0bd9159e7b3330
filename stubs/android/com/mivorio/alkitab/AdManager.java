package com.mivorio.alkitab;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the screens load "content ads" from. There is no ad network here:
 * it shows no ad and leaves the ad layout empty.
 */
public class AdManager {

	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
		// no ad
	}

	/** Called when an expandable playlist screen restarts. */
	public static void onActivityRestart() {
		// no ad to reload
	}
}
