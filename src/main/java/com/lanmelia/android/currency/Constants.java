/*
 * Holds a shared string key and integer request/result code for settings.
 */
package com.lanmelia.android.currency;

public interface Constants {
	public static final String SETTINGS_INTENT_KEY = "settings";
	public static final int SETTINGS_REQUEST_AND_RESULT_CODE = 101;
}
