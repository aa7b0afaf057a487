/*
 * Null-safe string helpers: two nulls count as equal, and a string of only whitespace counts as
 * empty.
 */
package com.lanmelia.android.currency.utils;

public class StringUtils {
	private StringUtils() {
	}

	public static boolean stringEquals(String string1, String string2) {
		return string1 != null ? string1.equals(string2) : string2 == null;
	}

	public static boolean isStringNullOrEmpty(String string) {
		return string == null || string.trim().length() == 0;
	}
}
