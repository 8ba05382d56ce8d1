/*
 * Plays one scripted run from end to end and asserts nothing. The host side seeds usage and
 * packages, sends the boot broadcast, builds the service from the intent it started, and changes
 * the Wi-Fi and airplane settings and the screen state. The transmit-power side then asks for
 * radio status and polls stats for a while. Each step is headed by a printed line, so the logs
 * that follow can be read against it.
 */
package vendor.qti.data.txpwradmin;

import static org.robolectric.Shadows.shadowOf;
import static vendor.qti.data.txpwradmin.StxPwrServiceTest.idle;
import static vendor.qti.data.txpwradmin.StxPwrServiceTest.installPackage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as README shows: Robolectric hosts it as Android would, and this plays only the
 * host's part and the transmit-power service's. The app's and the native stand-in's (TxPwrJni)
 * log lines are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Sleeps in 20 ms steps and idles the main looper after each one, so messages posted in the
     * meantime by stats polling are run instead of being left queued.
     */
    private static void pause(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();

        System.out.println("== host: network usage so far, and the packages behind it");
        FakeNetworkStatsService netStats = FakeNetworkStatsService.install();
        installPackage(app, "com.example.maps", 10101);
        installPackage(app, "com.example.mail", 10102);
        netStats.record(ConnectivityManager.TYPE_MOBILE, 10101, true, 40000, 3000);
        netStats.record(ConnectivityManager.TYPE_MOBILE, 10101, false, 12000, 800);
        // No package is installed for uid 10199, so its stats carry an empty package name.
        netStats.record(ConnectivityManager.TYPE_MOBILE, 10199, false, 500, 200);
        netStats.record(ConnectivityManager.TYPE_WIFI, 10102, true, 250000, 9000);
        netStats.record(ConnectivityManager.TYPE_WIFI, 10101, false, 6000, 600);
        shadowOf(app.getSystemService(ActivityManager.class)).setUidImportance(10102,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        System.out.println("== host: boot completed");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the start, so the service is created and started here as the
        // system would do it.
        Robolectric.buildService(StxPwrService.class, started).create().startCommand(0, 1);
        idle();

        System.out.println("== host: Wi-Fi on, then airplane mode on");
        Global.putInt(resolver, Global.WIFI_ON, 1);
        idle();
        Global.putInt(resolver, Global.AIRPLANE_MODE_ON, 1);
        idle();

        System.out.println("== host: screen off, then on");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();

        // This client's calls reach the running service's handler, just as they do in
        // StxPwrServiceTest.
        StxPwrAidlClient service = new StxPwrAidlClient();
        System.out.println("== transmit-power service: radio status requested");
        service.getRadioStatus();
        idle();

        System.out.println("== transmit-power service: network stats every 1000 ms");
        service.startNetworkStatsPolling(1000);
        // At a 1000 ms interval, a 1500 ms pause leaves time for at least the first round. The
        // pause after the stop shows that no more rounds follow.
        pause(1500);
        System.out.println("== transmit-power service: polling stopped");
        service.stopNetworkStatsPolling();
        pause(1500);
        System.out.println("== end");
    }
}
