/*
 * Serializable carrier for the auto-refresh flag between activities, on by default.
 */
package com.lanmelia.android.currency;

import java.io.Serializable;

public class Settings implements Serializable {
	public boolean autoRefresh = true;
}
