// Stand-in for common.analytics.tracking.hit.builder.AnalyticsEvent (analytics event of another version), as
// ListWidgetProvider fills it.
package common.analytics.tracking.hit.builder;

public class AnalyticsEvent {
    public String category;
    public String action;
    public String label;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
