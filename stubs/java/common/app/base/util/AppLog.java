// Replacement for common.app.base.util.AppLog of another version: a tagged logger over android.util.Log.
package common.app.base.util;

import android.util.Log;

public class AppLog {
    public static class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void debug(String message) {
            Log.d(tag, message);
        }
    }
}
