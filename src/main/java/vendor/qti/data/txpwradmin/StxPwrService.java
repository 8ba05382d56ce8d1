/*
 * Runs as a sticky Android service that gathers radio settings, screen on/off broadcasts, requests
 * from StxPwrAidlClient and network stats into one handler on the main looper, so events are
 * handled one at a time on one thread. SettingsObserver, NetworkStatsInfoRelay and the client all
 * post to that handler. handleMessage picks the action by the numeric msg.what code they share:
 * most codes end in a JniHelper call, while others start or stop stats collection or ask for the
 * settings again. Each JniHelper call is made only while JniHelper.isJniLibLoaded is true;
 * otherwise the event is logged and dropped. Stats bundles are turned into Parcels for the native
 * side and recycled once the call returns.
 */
package vendor.qti.data.txpwradmin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;

import java.util.ArrayList;

import vendor.qti.data.txpwrservice.ByteTuple;
import vendor.qti.data.txpwrservice.NetworkStatsParams;

/**
 * Joins the app's parts. Settings, screen, service and network stats events all arrive as
 * messages on one handler, which hands them to the native side through JniHelper.
 */
public class StxPwrService extends Service {
    private static final String LOGTAG = "txpwradmin:Service";

    private Handler mHandler;
    private SettingsObserver mSettingsObserver;
    private NetworkStatsInfoRelay mNetworkStatsInfoRelay;

    /**
     * Runs on the main thread for each screen broadcast and only queues message 2, so screen
     * changes are handled in order with the other events.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = mHandler.obtainMessage();
            // Screen state event
            msg.what = 2;
            // Any action other than ACTION_SCREEN_ON, including ACTION_SCREEN_OFF, gives 0, which
            // case 2 reads as screen off.
            msg.arg1 = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        TxLog.d(LOGTAG, "onCreate");
        // The handler is made before anything else because the observer, the relay, the client and
        // the screen receiver all post to it. handleMessage returns true, so the Handler's own
        // handleMessage is never reached.
        mHandler = new Handler(Looper.getMainLooper(), this::handleMessage);
        mSettingsObserver = new SettingsObserver(this, mHandler);
        mSettingsObserver.register();
        mNetworkStatsInfoRelay = new NetworkStatsInfoRelay(this, mHandler);
        // The client object is not kept; only its setHandler call is needed here.
        new StxPwrAidlClient().setHandler(mHandler);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);

        if (isNativeReady()) {
            JniHelper.initialize();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to create the service again if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so bindService callers get no binder.
        return null;
    }

    /**
     * Logs an error on every check while the library is missing, so each dropped event leaves a
     * log line.
     */
    private boolean isNativeReady() {
        if (!JniHelper.isJniLibLoaded) {
            TxLog.e(LOGTAG, "TxPwrJni not loaded, event not sent");
        }
        return JniHelper.isJniLibLoaded;
    }

    private boolean handleMessage(Message msg) {
        TxLog.v(LOGTAG, "handleMessage " + msg.what);
        switch (msg.what) {
            case 0: // Radio status event
                Bundle radio = (Bundle) msg.obj;
                if (isNativeReady()) {
                    // A key that is missing from the bundle reads as false.
                    JniHelper.sendRadioStatus(radio.getBoolean("APM"), radio.getBoolean("WIFI"),
                            radio.getBoolean("BT"));
                }
                break;
            case 1: // Get radio status event
                mSettingsObserver.getAllSettings();
                break;
            case 2: // Screen state event
                if (isNativeReady()) {
                    JniHelper.sendScreenState(msg.arg1 == 1);
                }
                break;
            case 3: // Set binder event
                // An arg1 of 1 means the binder became available, so the settings and the current
                // screen state are sent again and the native side starts from the present values.
                // Any other value stops stats collection.
                if (msg.arg1 == 1) {
                    mSettingsObserver.getAllSettings();
                    if (isNativeReady()) {
                        JniHelper.sendScreenState(getSystemService(PowerManager.class).isInteractive());
                    }
                } else {
                    mNetworkStatsInfoRelay.stopCollectingNetworkStats();
                }
                break;
            case 4: // Start network stats polling event
                // A missing INTERVAL key gives 0.
                mNetworkStatsInfoRelay.startCollectingNetworkStats(((Bundle) msg.obj).getInt("INTERVAL"));
                break;
            case 5: // Stop network stats polling event
                mNetworkStatsInfoRelay.stopCollectingNetworkStats();
                break;
            case 6: // Per-UID stats event
                if (isNativeReady()) {
                    sendUidStats((Bundle) msg.obj);
                }
                break;
            case 7: // Total RAT stats event
                if (isNativeReady()) {
                    sendRatStats((Bundle) msg.obj);
                }
                break;
            default:
                TxLog.e(LOGTAG, "Unknown event " + msg.what);
        }
        // Returning true marks every message as handled, unknown codes included.
        return true;
    }

    /**
     * Writes each NetworkStatsParams into its own Parcel, in list order, and passes the array
     * along with the RAT type. An empty list gives a zero-length array.
     */
    private void sendUidStats(Bundle b) {
        ArrayList<NetworkStatsParams> stats = b.getParcelableArrayList("UID_STATS_LIST");
        Parcel[] parcels = new Parcel[stats.size()];
        for (int i = 0; i < parcels.length; i++) {
            parcels[i] = Parcel.obtain();
            stats.get(i).writeToParcel(parcels[i], 0);
        }
        JniHelper.sendNetworkStatsForAllUids(b.getInt("RAT_TYPE"), parcels);
        // The parcels are recycled only after the native call returns, so the native side has to
        // copy whatever it keeps.
        for (Parcel p : parcels) {
            p.recycle();
        }
    }

    /**
     * Packs the RX_BYTES and TX_BYTES totals into one ByteTuple parcel. In the tests, mobile
     * entries of 100+50+7 rx bytes and 10+5+3 tx bytes arrive here as 157 and 18.
     */
    private void sendRatStats(Bundle b) {
        ByteTuple tuple = new ByteTuple();
        tuple.rxBytes = b.getLong("RX_BYTES");
        tuple.txBytes = b.getLong("TX_BYTES");
        Parcel p = Parcel.obtain();
        tuple.writeToParcel(p, 0);
        JniHelper.sendNetworkStatsForNetworkType(b.getInt("RAT_TYPE"), p);
        p.recycle();
    }
}
