/*
 * Thin static wrappers that pass a tag and message to android.util.Log at debug, info, warning and
 * error levels.
 */
package app.common;

import android.util.Log;

/**
 * The app's log lines, written to the Android log under the given tag.
 */
public final class SmcLog {

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so a null never reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
