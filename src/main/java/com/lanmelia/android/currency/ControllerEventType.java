/*
 * Has no members, so instances differ only by object identity.
 */
package com.lanmelia.android.currency;

public class ControllerEventType {
}
