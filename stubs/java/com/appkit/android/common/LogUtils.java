// Replacement for com.appkit.android.common.LogUtils of another version: a tagged logger over android.util.Log.
package com.appkit.android.common;

import android.util.Log;

public class LogUtils {
    public static class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void debug(String message) {
            Log.d(tag, message);
        }

        public void error(String message, Throwable error) {
            Log.e(tag, message, error);
        }
    }
}
