/*
 * Converts hours, minutes and seconds to milliseconds in long arithmetic: (1, 30, 0) gives ((60 +
 * 30) * 60 + 0) * 1000 = 5,400,000.
 */
package com.lanmelia.android.currency.utils;

public class DateTimeUtils {
	public static final long getMillisecond(long hour, long minute, long second) {
		return ((hour * 60 + minute) * 60 + second) * 1000L;
	}
}
