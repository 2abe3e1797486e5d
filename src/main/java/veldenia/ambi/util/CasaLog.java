/*
 * Static logging helper that writes to Android's log under the tag CASA, prefixing each message
 * with the current thread.
 */
package veldenia.ambi.util;

import android.util.Log;

public class CasaLog {
    /**
     * Starts false, so nothing is logged until it is set.
     */
    public static boolean enabled;

    private static String threadInfo() {
        return "(thread=" + Thread.currentThread() + ")";
    }

    public static void info(String msg) {
        if(enabled) {
            Log.i("CASA", threadInfo() + msg);
        }
    }

    /**
     * log, debug and fine all write at info level.
     */
    public static void log(String msg) {
        info(msg);
    }

    public static void debug(String msg) {
        info(msg);
    }

    public static void fine(String msg) {
        info(msg);
    }

    public static void error(String msg, Throwable ex) {
        if(enabled) {
            Log.e("CASA", threadInfo() + msg, ex);
        }
    }
}
