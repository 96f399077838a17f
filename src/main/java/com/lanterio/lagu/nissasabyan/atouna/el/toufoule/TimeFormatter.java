/*
 * Turns a millisecond count into a clock string. It truncates to whole seconds, splits them into
 * hours, minutes and seconds, and picks the long pattern only when at least one full hour is
 * present.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * A negative time gives "0:00".
	 */
	public static String format(int millis)
	{
		// Division truncates, so 1999 ms shows as 0:01, and zero or any negative value gives 0
		// seconds.
		int totalSeconds = (millis > 0) ? (millis / 1000) : 0;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
