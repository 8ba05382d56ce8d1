/*
 * Loads the native TxPwrJni library once, when the class is first used. It declares the static
 * native entry points that pass radio, screen-state and network-stats data to that library.
 */
package vendor.qti.data.txpwradmin;

import android.os.Parcel;

public class JniHelper {
    private static final String LOGTAG = "txpwradminJniHelper";
    /**
     * Stays false if loading threw UnsatisfiedLinkError. In that case, calling any native method
     * here fails again.
     */
    public static boolean isJniLibLoaded = false;

    static {
        try {
            System.loadLibrary("TxPwrJni");
            TxLog.d(LOGTAG, "done loading jnihelper");
            isJniLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            TxLog.e(LOGTAG, "Failed to load native library");
            e.printStackTrace();
        }
    }

    public native static void initialize();

    public native static void sendRadioStatus(boolean apm, boolean wifi, boolean bt);

    public native static void sendScreenState(boolean isON);

    public native static void sendNetworkStatsForNetworkType(int rat, Parcel p);

    public native static void sendNetworkStatsForAllUids(int rat, Parcel[] arrP);
}
