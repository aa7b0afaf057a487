// Stand-in for common.app.base.util.EventTracker (analytics service, not rebuilt): keeps the events it is sent
// in memory, in order, so a run or a test can read them.
package common.app.base.util;

import java.util.ArrayList;
import java.util.List;

import common.analytics.tracking.hit.builder.AnalyticsEvent;

public class EventTracker {
    public static final List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();

    public static void send(AnalyticsEvent event) {
        events.add(event);
    }
}
