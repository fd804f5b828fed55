/*
 * Wraps Android logging at debug, error and warning levels, logging an empty string for a null
 * message.
 */
package quarerio.agora;

import android.util.Log;

public class LoggingUtils {

    private static final boolean DEBUG = true;

    public static void debug(String tag, String message) {
        // Only debug output is gated by the DEBUG flag.
        if (DEBUG)
            Log.d(tag, message != null ? message : "");
    }

    public static void error(String tag, String message) {
        Log.e(tag, message != null ? message : "");
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message != null ? message : "");
    }

}
