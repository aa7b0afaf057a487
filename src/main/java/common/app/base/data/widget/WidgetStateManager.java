package common.app.base.data.widget;

/**
 * Holds the widget state for the whole process. It starts Idle and lives only in memory.
 */
public class WidgetStateManager {
    private static final WidgetStateManager instance = new WidgetStateManager();

    private volatile WidgetState state = WidgetState.Idle;

    private WidgetStateManager() {
    }

    public static WidgetStateManager getInstance() {
        return instance;
    }

    public WidgetState getState() {
        return state;
    }

    public void setState(WidgetState state) {
        this.state = state;
    }
}
