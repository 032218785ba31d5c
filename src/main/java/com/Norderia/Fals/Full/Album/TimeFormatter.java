package com.Norderia.Fals.Full.Album;

import java.util.Locale;

/**
 * Formats a time in ms as m:ss, or h:mm:ss from an hour on. Negative times (no track) read 0:00.
 */
public final class TimeFormatter {

	private TimeFormatter() {}

	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
