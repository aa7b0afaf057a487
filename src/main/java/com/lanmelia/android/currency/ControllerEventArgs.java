/*
 * Event payload for controllers; EMPTY is one shared instance.
 */
package com.lanmelia.android.currency;

public class ControllerEventArgs {
	public static final ControllerEventArgs EMPTY = new ControllerEventArgs();

	public boolean isInitializing;
}
