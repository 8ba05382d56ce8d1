/*
 * Starts StxPwrService when a locked-boot or boot-completed broadcast arrives, and logs and
 * ignores null intents, null actions and any other action. A static flag records a successful
 * start, so a later boot broadcast in the same process skips the start call.
 */
package vendor.qti.data.txpwradmin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String LOGTAG = "txpwradmin:SettingsObserver";
    /**
     * Set only after startService returns a component, so a start that fails is tried again on the
     * next boot broadcast. It is static, so it lasts for the whole process rather than for one
     * receiver instance.
     */
    private static boolean isServiceStarted = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            TxLog.e(LOGTAG, "Null Intent received");
            return;
        }

        String intentActionStr = intent.getAction();
        if (intentActionStr == null) {
            TxLog.e(LOGTAG, "Null intent action received");
            return;
        }

        // Both actions are accepted because either may arrive first. The flag keeps the second one
        // from starting the service again.
        if (intentActionStr.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)
                || intentActionStr.equals(Intent.ACTION_BOOT_COMPLETED)) {
            TxLog.i(LOGTAG,"ACTION_LOCKED_BOOT_COMPLETED or ACTION_BOOT_COMPLETED received");
            if (!isServiceStarted) {
                TxLog.d(LOGTAG,"START StxPwrService");
                ComponentName comp = new ComponentName(context.getPackageName(),
                        StxPwrService.class.getName());
                ComponentName service = context.startService(new Intent().setComponent(comp));
                // A null result means the service component could not be found, so the flag stays
                // false.
                if (service == null) {
                    TxLog.e(LOGTAG,"StxPwrService couldn't start service "+ comp.toString());
                } else {
                    TxLog.d(LOGTAG,"StxPwrService started successfully");
                    isServiceStarted = true;
                }
            } else {
                TxLog.d(LOGTAG,"StxPwrService already started");
            }
        } else {
            TxLog.e(LOGTAG,"StxPwrService received unknown action: " + intentActionStr);
        }
    }
}
