package common.app.base.data.widget;

/**
 * Refresh state of the currency widget, shared by the provider's broadcasts.
 */
public enum WidgetState {
    Idle,
    Refreshing,
    ApplyingResults
}
