/*
 * Checks, in one Robolectric run, three things about BootCompleteReceiver. It logs a line for a
 * null intent, a null action and an unknown action, and starts nothing for any of them. A start
 * that the system refuses leaves it free to try again. Once a boot broadcast has started
 * StxPwrService, a later boot broadcast starts nothing.
 */
package vendor.qti.data.txpwradmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    /**
     * The receiver logs its messages under this tag, so the assertions read it.
     */
    private static final String LOGTAG = "txpwradmin:SettingsObserver";

    private static String lastLog() {
        // Throws if nothing has been logged under the tag.
        return ShadowLog.getLogsForTag(LOGTAG).get(ShadowLog.getLogsForTag(LOGTAG).size() - 1).msg;
    }

    /** One test, as the started flag lasts as long as the process. */
    @Test
    public void bootStartsServiceOncePerProcess() {
        Application app = RuntimeEnvironment.getApplication();
        BootCompleteReceiver receiver = new BootCompleteReceiver();
        receiver.onReceive(app, null);
        assertEquals("Null Intent received", lastLog());
        receiver.onReceive(app, new Intent());
        assertEquals("Null intent action received", lastLog());
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("StxPwrService received unknown action: " + Intent.ACTION_SCREEN_ON, lastLog());
        assertNull(shadowOf(app).getNextStartedService());

        // A start that returns null leaves the flag unset.
        receiver.onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                return null;
            }
        }, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Goes through the broadcast path rather than a direct call, and idle delivers it on the
        // main looper. A locked boot counts as a boot.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StxPwrService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The second boot finds the flag set, so no service intent is recorded.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("StxPwrService already started", lastLog());
    }
}
