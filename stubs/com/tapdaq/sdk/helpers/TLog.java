/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk.helpers;

import android.util.Log;

public class TLog {
    private static TLogLevel level = TLogLevel.DEBUG;

    public static void setLoggingLevel(TLogLevel level) {
        TLog.level = level;
    }

    public static void debug(String message) {
        if (level == TLogLevel.DEBUG) Log.d("Tapdaq", message);
    }
}
