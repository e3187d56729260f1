/*
 * Writes error logs under a tag and drops every message while logging is off.
 */
package net.zallanor.utils;

import android.util.Log;

/**
 * The SDK's log, silent until LoxilyLocalize.setLogEnable(true).
 */
public class TLog {

    private static final String DEFAULT_TAG = "zallaNor";
    /**
     * Volatile so a change made through initLog on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile boolean sEnabled = false;

    public static void initLog(boolean enable) {
        sEnabled = enable;
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (sEnabled) {
            // String.valueOf passes a null message on as the text "null".
            Log.e(tag, String.valueOf(msg));
        }
    }
}
