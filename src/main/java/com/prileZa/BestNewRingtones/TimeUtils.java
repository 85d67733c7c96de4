/*
 * Formats playback positions for display, with Locale.US so the digits stay ASCII in every locale.
 */
package com.prileZa.BestNewRingtones;

import java.util.Locale;

public final class TimeUtils {

	private TimeUtils() {
	}

	/** A time in milliseconds as m:ss, or h:mm:ss from an hour on; below 0 counts as 0. */
	public static String formatTime(int millis) {
		// 3,725,000 ms gives 3725 s, which is 1 hour, so "1:02:05"; 65,000 ms gives "1:05".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
