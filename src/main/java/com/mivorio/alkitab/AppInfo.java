package com.mivorio.alkitab;

import android.content.Context;

/** The application's name, for texts that mention the app. */
public class AppInfo {

	/** The string resource id of the application label (0 when the label is not a resource). */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameId) {
		if (nameId != 0) {
			return context.getString(nameId);
		}
		return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
	}
}
