/*
 * Logs under one tag. Debug output follows the flag that AppContext.setup takes from the game's
 * config, while info and error always log.
 */
package cn.m4399.operate;

import android.util.Log;

public final class Logger {
    private static final String TAG = "OperateSdk";
    private static boolean enabled;

    static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void debug(String format, Object... args) {
        if (enabled) {
            // The format string is built only when debug is on, so disabled debug calls skip
            // String.format.
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void d(String msg) {
        debug("%s", msg);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
