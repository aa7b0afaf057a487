// Stand-in for com.appkit.android.common.AnalyticsHelper (analytics service, not rebuilt): keeps the events it
// is sent in memory, in order, so a run or a test can read them.
package com.appkit.android.common;

import java.util.ArrayList;
import java.util.List;

import c.b.b.a.b.e;

public class AnalyticsHelper {
    public static final List<e> events = new ArrayList<e>();

    public static void sendEvent(e event) {
        events.add(event);
    }
}
