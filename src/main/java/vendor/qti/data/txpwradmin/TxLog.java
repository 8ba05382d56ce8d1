/*
 * Static helpers that pass each tag and message unchanged to android.util.Log at verbose, debug,
 * info or error level.
 */
package vendor.qti.data.txpwradmin;

import android.util.Log;

/**
 * The app's logging, handed on to android.util.Log.
 */
public class TxLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
