package com.mivorio.alkitab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Looks up the toolbar style and the control colours it implies. */
public class ThemeUtils {

	/** The resource an attribute of the context's theme points at, or 0 when it points at none. */
	public static int getThemeResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of the (themed) context: the colour of active controls. */
	public static int getTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour, or the active colour at half its alpha when the theme has none. */
	public static int getInactiveColor(Context context, int activeColor) {
		final TypedArray arr = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		final int color = arr.getColor(0, Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor)));
		arr.recycle();
		return color;
	}

	/** A colour attribute of the context's theme; colour state lists give their default colour. */
	public static int getAttrColor(Context context, int attr) {
		final TypedArray arr = context.obtainStyledAttributes(new int[] { attr });
		final int color = arr.getColor(0, 0);
		arr.recycle();
		return color;
	}
}
