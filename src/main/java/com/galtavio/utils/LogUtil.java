/*
 * Lazily created singleton that logs at debug level through Log.d.
 */
package com.galtavio.utils;

import android.util.Log;

/**
 * Debug log through android.util.Log.
 */
public class LogUtil {
    private static LogUtil logUtil;

    public static synchronized LogUtil getInstance() {
        if (logUtil == null) {
            logUtil = new LogUtil();
        }
        return logUtil;
    }

    public void log(String tag, String msg, Throwable tr) {
        // A null message is logged as an empty string.
        Log.d(tag, msg == null ? "" : msg, tr);
    }
}
