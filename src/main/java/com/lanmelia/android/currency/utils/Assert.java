/*
 * Static argument and state checks: they throw IllegalArgumentException for bad arguments and
 * IllegalStateException for failed assertions. Every throw goes through trimStackTrace, so the
 * reported trace starts below the Assert method that built the exception. The shorter overloads
 * delegate with the name "UNKNOW" or a default message.
 */
package com.lanmelia.android.currency.utils;

import java.util.Iterator;
import java.util.Map;

public class Assert {
	public static void argNotNull(Object argValue, String argName) {
		if (argValue == null)
			throw Assert.trimStackTrace(new IllegalArgumentException(
					"Argument \"" + argName + "\" can not be null."));
	}

	public static void argNotNull(Object argValue) {
		Assert.argNotNull(argValue, "UNKNOW");
	}

	public static void argNotNullOrEmpty(String argValue, String argName) {
		if (argValue == null || argValue.length() == 0)
			throw Assert.trimStackTrace(new IllegalArgumentException(
					"Argument \"" + argName + "\" can not be null or empty."));
	}

	/**
	 * This overload also rejects the empty string, since it delegates to argNotNullOrEmpty.
	 */
	public static void argNotNull(String argValue) {
		Assert.argNotNullOrEmpty(argValue, "UNKNOW");
	}

	/**
	 * A null iterable passes; only a non-null one with no elements fails.
	 */
	public static void argNotEmpty(Iterable argValue, String argName) {
		if (argValue != null && !argValue.iterator().hasNext())
			throw Assert.trimStackTrace(new IllegalArgumentException(
					"Argument \"" + argName + "\" can not be empty."));
	}

	public static void argNotEmpty(Iterable argValue) {
		Assert.argNotEmpty(argValue, "UNKNOW");
	}

	/**
	 * An array counts as empty when it has length 0 or every element is null, so {null, null}
	 * fails while {null, "x"} passes; a null array passes.
	 */
	public static void argNotEmpty(Object[] argValue, String argName) {
		if (argValue != null && Assert.isAllNull(argValue))
			throw Assert.trimStackTrace(new IllegalArgumentException(
					"Argument \"" + argName + "\" can not be empty."));
	}

	public static void argNotEmpty(Object[] argValue) {
		Assert.argNotEmpty(argValue, "UNKNOW");
	}

	public static void argNotEmpty(Map argValue, String argName) {
		if (argValue != null && argValue.isEmpty())
			throw Assert.trimStackTrace(new IllegalArgumentException(
					"Argument \"" + argName + "\" can not be empty."));
	}

	public static void argNotEmpty(Map argValue) {
		Assert.argNotEmpty(argValue, "UNKNOW");
	}

	public static void argElementNotNull(Iterable argValue, String argName) {
		if (argValue != null) {
			for (Iterator iter = argValue.iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (element == null)
					throw Assert.trimStackTrace(new IllegalArgumentException(
							"Elements in argument \"" + argName
									+ "\" can not be null."));
			}
		}
	}

	public static void argElementNotNull(Iterable argValue) {
		Assert.argElementNotNull(argValue, "Argument element should not be null.");
	}

	public static void argElementNotNull(Object[] argValue, String argName) {
		if (argValue != null) {
			for (int i = 0; i < argValue.length; i++) {
				if (argValue[i] == null)
					throw Assert.trimStackTrace(new IllegalArgumentException(
							"Elements in argument \"" + argName
									+ "\" can not be null."));
			}
		}
	}

	public static void argElementNotNull(Object[] argValue) {
		Assert.argElementNotNull(argValue, "Argument element should not be null.");
	}

	/**
	 * Throws IllegalArgumentException; isTrue below is the same check with IllegalStateException.
	 */
	public static void argIsTrue(boolean condition, String message) {
		if (!condition) {
			throw Assert.trimStackTrace(new IllegalArgumentException(message));
		}
	}

	public static void argIsTrue(boolean condition) {
		Assert.argIsTrue(condition, "Invalid argument.");
	}

	public static void argFail(String message) {
		throw Assert.trimStackTrace(new IllegalArgumentException(message));
	}

	public static void argFail() {
		Assert.argFail("Invalid argument.");
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw Assert.trimStackTrace(new IllegalStateException(message));
		}
	}

	public static void isTrue(boolean condition) {
		Assert.isTrue(condition, "Assertion fail.");
	}

	/**
	 * Declared to return Object yet always throws, so a caller can put the call in a return
	 * statement where a value is required.
	 */
	public static Object fail(String message) {
		throw Assert.trimStackTrace(new IllegalStateException(message));
	}

	public static Object fail() {
		throw Assert.trimStackTrace(new IllegalStateException("Impossible"));
	}

	private static boolean isAllNull(Object[] array) {
		if (array.length == 0)
			return true;
		for (int i = 0; i < array.length; i++)
			if (array[i] != null)
				return false;
		return true;
	}

	/**
	 * Drops only the top frame, the Assert method whose new created the exception. When a shorter
	 * overload delegates, the delegating Assert frame remains. A trace of one frame or fewer is
	 * left unchanged.
	 */
	private static RuntimeException trimStackTrace(RuntimeException ex) {
		StackTraceElement[] traces = ex.getStackTrace();
		if (traces.length > 1) {
			StackTraceElement[] newTraces = new StackTraceElement[traces.length - 1];
			System.arraycopy(traces, 1, newTraces, 0, newTraces.length);
			ex.setStackTrace(newTraces);
		}
		return ex;
	}
}
