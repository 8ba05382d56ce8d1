/*
 * Watches the Wi-Fi and airplane-mode global settings and Bluetooth state-change broadcasts. On
 * any of them it reads all three and posts a what 0 Message whose Bundle holds the APM, WIFI and
 * BT booleans. register must run before getAllSettings, because getAllSettings reads the Bluetooth
 * adapter that register fetches.
 */
package vendor.qti.data.txpwradmin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.Global;
import android.provider.Settings.SettingNotFoundException;

public class SettingsObserver extends ContentObserver {
    private static final String LOGTAG = "txpwradmin:SettingsObserver";

    private Context mContext;
    private Handler mHandler;
    private BluetoothAdapter mBtAdapter;
    /**
     * Latest readings, static so they are shared by every instance, and -1 until the first
     * getAllSettings call.
     */
    private static int apm_status = -1;
    private static int wifi_status = -1;
    private static int bt_status = -1;

    /* Constructor for observer */
    public SettingsObserver(Context context, Handler handler) {
        super(handler);

        mHandler = handler;
        mContext = context;
    }

    /* Function to enable observer for wifi/apm states */
    public void register() {
        mBtAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Passing true also matches URIs beneath each setting URI.
        mContext.getContentResolver().registerContentObserver(Global.getUriFor(Global.WIFI_ON), true, this);
        mContext.getContentResolver().registerContentObserver(Global.getUriFor(Global.AIRPLANE_MODE_ON), true, this);

        // Register broadcast receiver for bt adapter state events
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);

    }

    /**
     * Returns 0 when the setting is missing, and getAllSettings reads 0 as off.
     */
    public int getRadioSettings(String radioSwitchType) {
        int setting = 0;
        try {
            setting = android.provider.Settings.Global.getInt(mContext.getContentResolver(), radioSwitchType);
        } catch (SettingNotFoundException snfe) {
            //If settings not found, the setting is treated as disabled
            TxLog.e(LOGTAG, radioSwitchType + " Settings not found");
        }
        return setting;
    }

    /* Observer function gets triggered for change in settings */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        TxLog.i(LOGTAG, "onChange for uri = " + uri.toString());
        // Only the two watched setting URIs trigger a re-read; any other URI is ignored.
        if (uri.compareTo(Settings.Global.getUriFor(Settings.Global.WIFI_ON)) == 0
                || uri.compareTo(Settings.Global.getUriFor(Global.AIRPLANE_MODE_ON)) == 0) {
            getAllSettings();
        }
    }

    public void getAllSettings() {
        Bundle b = new Bundle();
        int apm = getRadioSettings(android.provider.Settings.Global.AIRPLANE_MODE_ON);
        int wifi = getRadioSettings(android.provider.Settings.Global.WIFI_ON);
        boolean bt = mBtAdapter.isEnabled();
        TxLog.d(LOGTAG, "GetAllSettings start apm: " + apm + ", wifi: " + wifi
                 + ", bt: " + bt);
        apm_status = apm;
        wifi_status = wifi;
        bt_status = bt ? 1 : 0;
        // APM needs exactly 1, whereas WIFI is true for any positive value, so a Wi-Fi value of 2
        // gives true.
        b.putBoolean("APM", apm == 1);
        b.putBoolean("WIFI", wifi_status > 0);
        b.putBoolean("BT", bt_status == 1);

        try {
            Message msg = mHandler.obtainMessage();
            // Radio status event
            msg.what = 0;
            msg.obj = b;
            mHandler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every Bluetooth state change, including the turning-on and turning-off steps, causes a full
     * re-read. isEnabled reports the adapter state at the moment of that read.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                getAllSettings();
            }

        }
    };
}
