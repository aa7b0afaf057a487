// Stand-in for com.appkit.android.common.AnalyticsHelper (analytics service, not rebuilt): keeps the events it
// is sent in memory, in order, as the hit parameters that their builders give, so a run or a test can read them.
package com.appkit.android.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.gms.analytics.HitBuilders;

public class AnalyticsHelper {
    public static final List<Map<String, String>> events = new ArrayList<Map<String, String>>();

    public static void sendEvent(HitBuilders.EventBuilder event) {
        events.add(event.build());
    }
}
