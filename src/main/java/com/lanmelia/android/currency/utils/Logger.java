/*
 * Static logging entry points that take the calling class, a message, format arguments or a
 * throwable. Every body here is empty, so calls such as the news retriever's error report have no
 * effect and return at once.
 */
package com.lanmelia.android.currency.utils;

public class Logger {
	public static void debug(Class klass, String message, Throwable exception) {
	}

	public static void debugFormat(Class klass, String message, Object... args) {
	}

	public static void warn(Class klass, Throwable exception) {
	}

	public static void warn(Class klass, String message, Throwable exception) {
	}

	public static void warnFormat(Class klass, String message, Object... args) {
	}

	public static void error(Class klass, Throwable exception) {
	}

	public static void error(Class klass, String message, Throwable exception) {
	}

	public static void errorFormat(Class klass, String message, Object... args) {
	}
}
