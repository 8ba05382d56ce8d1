/*
 * Turns incoming calls into Messages on a shared Handler: binder availability (what 3),
 * radio-status request (what 1), start polling (what 4, with INTERVAL in a Bundle) and stop
 * polling (what 5). setHandler must be called before any other method here.
 */
package vendor.qti.data.txpwradmin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class StxPwrAidlClient {
    private static final String LOGTAG = "txpwradmin:Aidl";
    /**
     * Static, so one handler is shared by every instance, and the latest setHandler call replaces
     * it for all of them.
     */
    private static Handler mHandler = null;

    // Notifies the handler that the service binder is available
    public void onIServiceBinderAvailable(boolean isServiceReady) {
        if (mHandler == null) {
            TxLog.e(LOGTAG, "handler is NULL");
        }
        TxLog.e(LOGTAG, "onIServiceBinderAvailable called");
        try {
            Message msg = mHandler.obtainMessage();
            // Set binder event
            msg.what = 3;
            // arg1 carries the readiness flag as 1 for ready and 0 otherwise.
            msg.arg1 = isServiceReady ? 1 : 0;
            mHandler.sendMessage(msg);
        } catch (Exception ex) {
            TxLog.e(LOGTAG, "setBinder RemoteException");
            ex.printStackTrace();
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sends only the request code. The status itself is expected to come back through the Handler
     * as a separate message.
     */
    public void getRadioStatus() {
        if (mHandler == null) {
            TxLog.e(LOGTAG, "handler is NULL");
        }
        try {
            TxLog.v(LOGTAG, "getRadioStatus event received");
            Message msg = mHandler.obtainMessage();
            // Get radio status event
            msg.what = 1;
            mHandler.sendMessage(msg);
        } catch (Exception ex) {
            TxLog.e(LOGTAG, "getRadioStatus unable to get Settings");
            ex.printStackTrace();
        }
    }

    public void startNetworkStatsPolling(int interval) {
        if (mHandler == null) {
            TxLog.e(LOGTAG, "handler is NULL");
        }
        try {
            TxLog.v(LOGTAG, "StartNsPolling event received");
            Message msg = mHandler.obtainMessage();
            // Start network stats polling event
            msg.what = 4;
            Bundle b = new Bundle();
            // The interval is passed through unchanged under the INTERVAL key, where the Handler
            // reads it back from the Bundle.
            b.putInt("INTERVAL", interval);
            msg.obj = b;
            mHandler.sendMessage(msg);
        } catch (Exception ex) {
            TxLog.v(LOGTAG, "Unable to start NsPolling" + ex);
        }
    }

    public void stopNetworkStatsPolling() {
        if (mHandler == null) {
            TxLog.e(LOGTAG, "handler is NULL");
        }
        try {
            TxLog.v(LOGTAG, "StopNsPolling event received");
            Message msg = mHandler.obtainMessage();
            // Stop network stats polling event
            msg.what = 5;
            mHandler.sendMessage(msg);
        } catch (Exception ex) {
            TxLog.v(LOGTAG, "Unable to stop NsPolling" + ex);
        }
    }
}
