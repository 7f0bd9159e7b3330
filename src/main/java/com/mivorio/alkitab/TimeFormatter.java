package com.mivorio.alkitab;

import java.util.Locale;

/** Formats playback positions and durations for the time texts. */
public class TimeFormatter {

	/** "m:ss"; minutes are not wrapped into hours. */
	public static String format(int millis) {
		final int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
