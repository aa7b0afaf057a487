// Replacement for common.app.base.util.AppLog of another version: a tagged logger over android.util.Log.
package common.app.base.util;

import com.appkit.android.common.LogUtils;

public class AppLog {
    public static class Logger extends LogUtils.Logger {
        public Logger(String tag) {
            super(tag);
        }
    }
}
