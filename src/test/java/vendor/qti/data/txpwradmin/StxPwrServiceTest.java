/*
 * Drives StxPwrService through its real inputs and checks the lines logged under the TxPwrJni tag:
 * one per native call, plus one per stats entry. The inputs are global settings, broadcasts,
 * StxPwrAidlClient calls and entries in FakeNetworkStatsService. setUp builds a fresh service for
 * each test after installing FakeNetworkStatsService. idle must be called after each input,
 * because the service's handler runs only when the main looper is idled. Stats tests wait with
 * real sleeps, and pollOnce waits until a whole round has been logged. idle and installPackage are
 * static so that StartExample can use them.
 */
package vendor.qti.data.txpwradmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings.Global;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StxPwrServiceTest {
    private static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
    private static final int WIFI = ConnectivityManager.TYPE_WIFI;

    private Application mApp;
    private ContentResolver mResolver;
    private FakeNetworkStatsService mNetStats;
    /**
     * A separate client object; its calls still reach the handler that the service set up in
     * onCreate.
     */
    private final StxPwrAidlClient mClient = new StxPwrAidlClient();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mNetStats = FakeNetworkStatsService.install();
        // Only create is run, because onCreate does all of the wiring. FakeNetworkStatsService is
        // installed beforehand, so it is already published when the service starts.
        Robolectric.buildService(StxPwrService.class).create();
        idle();
    }

    static void idle() {
        // Runs every message queued on the main looper, where the service's handler lives. Without
        // this call, posted events stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> nativeLines() {
        return ShadowLog.getLogsForTag("TxPwrJni").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String lastLine() {
        List<String> lines = nativeLines();
        return lines.get(lines.size() - 1);
    }

    private void changeSetting(String name, int value) {
        Global.putInt(mResolver, name, value);
        idle();
    }

    @Test
    public void startUpJoinsThePartsAndInitializesTheNativeSide() {
        // The first native line shows that the library was loaded and that initialize ran in
        // onCreate.
        assertEquals("initialize: service binder available", nativeLines().get(0));
        assertEquals(1, shadowOf(mResolver).getContentObservers(Global.getUriFor(Global.WIFI_ON)).size());
        assertEquals(1, shadowOf(mResolver).getContentObservers(Global.getUriFor(Global.AIRPLANE_MODE_ON)).size());
        assertTrue(shadowOf(mApp).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void radioStatusIsSentOnEachChange() {
        changeSetting(Global.WIFI_ON, 1);
        // With only Wi-Fi on, airplane mode and Bluetooth read as false.
        assertEquals("sendRadioStatus apm=false wifi=true bt=false", lastLine());
        changeSetting(Global.AIRPLANE_MODE_ON, 1);
        assertEquals("sendRadioStatus apm=true wifi=true bt=false", lastLine());
        // Bluetooth is followed through its adapter state broadcast rather than through a setting.
        shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals("sendRadioStatus apm=true wifi=true bt=true", lastLine());
    }

    @Test
    public void radioStatusRules() {
        changeSetting(Global.AIRPLANE_MODE_ON, 2);
        changeSetting(Global.WIFI_ON, 2);
        // As the expected line shows, a value of 2 reads as off for airplane mode but as on for
        // Wi-Fi.
        assertEquals("sendRadioStatus apm=false wifi=true bt=false", lastLine());
        SettingsObserver observer = (SettingsObserver) shadowOf(mResolver)
                .getContentObservers(Global.getUriFor(Global.WIFI_ON)).iterator().next();
        // A setting that was never written reads as 0.
        assertEquals(0, observer.getRadioSettings("txpwr_missing_setting"));
        int sent = nativeLines().size();
        // A change on a URI that the observer doesn't track sends nothing, so the count of native
        // lines stays the same.
        observer.onChange(false, Global.getUriFor(Global.BLUETOOTH_ON));
        idle();
        assertEquals(sent, nativeLines().size());
    }

    @Test
    public void radioStatusIsSentOnRequest() {
        ShadowLog.clear();
        mClient.getRadioStatus();
        idle();
        assertEquals(Arrays.asList("sendRadioStatus apm=false wifi=false bt=false"), nativeLines());
    }

    @Test
    public void screenStateIsSent() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("sendScreenState on=false", lastLine());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("sendScreenState on=true", lastLine());
    }

    @Test
    public void binderAvailableSendsRadioStatusAndScreenState() {
        ShadowLog.clear();
        // Here the screen state comes from PowerManager rather than from a broadcast, so making it
        // non-interactive shows that the value is read at that moment.
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(false);
        mClient.onIServiceBinderAvailable(true);
        idle();
        assertEquals(Arrays.asList("sendScreenState on=false",
                "sendRadioStatus apm=false wifi=false bt=false"), nativeLines());
    }

    /**
     * Gives a uid a package name. Uids with no installed package are reported with an empty name.
     */
    static void installPackage(Application app, String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts polling and waits for one whole round, which ends with the Wi-Fi totals. */
    private List<String> pollOnce(int interval) throws InterruptedException {
        ShadowLog.clear();
        mClient.startNetworkStatsPolling(interval);
        // Waits at most 500 × 10 ms = 5 s, idling each time. On a timeout it returns whatever was
        // logged, so the caller's assertion fails showing the full list. With an interval of 60000
        // ms a round still arrives inside the wait, so the first round is not held back by the
        // interval, and no second round follows.
        for (int i = 0; i < 500 && !lastLineStartsWith("sendNetworkStatsForNetworkType rat=1"); i++) {
            Thread.sleep(10);
            idle();
        }
        return nativeLines();
    }

    private static boolean lastLineStartsWith(String prefix) {
        return !nativeLines().isEmpty() && lastLine().startsWith(prefix);
    }

    @Test
    public void networkStatsArePolled() throws InterruptedException {
        installPackage(mApp, "com.example.maps", 10001);
        installPackage(mApp, "com.example.mail", 10002);
        mNetStats.record(MOBILE, 10001, true, 100, 10);
        mNetStats.record(MOBILE, 10001, false, 50, 5);
        mNetStats.record(MOBILE, 10002, false, 7, 3);
        mNetStats.record(WIFI, 10002, true, 1000, 100);
        // The mobile totals are the sums of the mobile entries: rx 100+50+7 = 157 and tx 10+5+3 =
        // 18. The per-uid lines keep the recording order, and the set chosen in record decides
        // isFGStats.
        assertEquals(Arrays.asList(
                "sendNetworkStatsForAllUids rat=0 count=3",
                "uid=10001 isFGStats=true isInForeground=false packageName=com.example.maps rx=100 tx=10",
                "uid=10001 isFGStats=false isInForeground=false packageName=com.example.maps rx=50 tx=5",
                "uid=10002 isFGStats=false isInForeground=false packageName=com.example.mail rx=7 tx=3",
                "sendNetworkStatsForAllUids rat=1 count=1",
                "uid=10002 isFGStats=true isInForeground=false packageName=com.example.mail rx=1000 tx=100",
                "sendNetworkStatsForNetworkType rat=0 rx=157 tx=18",
                "sendNetworkStatsForNetworkType rat=1 rx=1000 tx=100"), pollOnce(60000));
        // Each round closes every netstats session it opened.
        assertEquals(0, mNetStats.mOpenSessions);
    }

    @Test
    public void networkStatsRules() throws InterruptedException {
        installPackage(mApp, "com.example.maps", 10001);
        mNetStats.record(MOBILE, 10001, true, 100, 10);
        // The two foreground mobile entries for 10001 come out as one line with rx 120 and tx 12,
        // so the count is 2.
        mNetStats.record(MOBILE, 10001, true, 20, 2);
        mNetStats.record(MOBILE, 10009, false, 5, 5);
        ActivityManager am = mApp.getSystemService(ActivityManager.class);
        shadowOf(am).setUidImportance(10001, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // IMPORTANCE_FOREGROUND gives isInForeground=true, while the foreground-service importance
        // given to 10009 gives false.
        shadowOf(am).setUidImportance(10009, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
        assertEquals(Arrays.asList(
                "sendNetworkStatsForAllUids rat=0 count=2",
                "uid=10001 isFGStats=true isInForeground=true packageName=com.example.maps rx=120 tx=12",
                "uid=10009 isFGStats=false isInForeground=false packageName= rx=5 tx=5"),
                pollOnce(60000).subList(0, 3));
    }

    @Test
    public void pollingStartsAgainAfterTheHandlerFellBehind() throws InterruptedException {
        mNetStats.record(WIFI, 10002, false, 1, 1);
        // A 1 ms interval with no idle for 500 ms leaves many ticks unhandled. After the stop, a
        // fresh start must still deliver a whole round.
        mClient.startNetworkStatsPolling(1);
        idle();
        // Far over 100 ticks come while the main thread runs nothing.
        Thread.sleep(500);
        mClient.stopNetworkStatsPolling();
        idle();
        assertTrue(pollOnce(60000).contains("sendNetworkStatsForNetworkType rat=1 rx=1 tx=1"));
    }

    /**
     * Polls every 50 ms until one round is in, then runs the given stop, and expects no further
     * native line over the next 200 ms, which is four intervals.
     */
    private void assertPollingStopsAfter(Runnable stop) throws InterruptedException {
        mNetStats.record(WIFI, 10002, false, 1, 1);
        pollOnce(50);
        stop.run();
        idle();
        // Lets a tick that was under way at the stop post its last round first.
        Thread.sleep(20);
        idle();
        ShadowLog.clear();
        Thread.sleep(200);
        idle();
        assertEquals(Arrays.asList(), nativeLines());
    }

    @Test
    public void stopPollingSendsNoMoreStats() throws InterruptedException {
        assertPollingStopsAfter(mClient::stopNetworkStatsPolling);
    }

    @Test
    public void lostBinderStopsPolling() throws InterruptedException {
        // Losing the binder must end polling just as an explicit stop does.
        assertPollingStopsAfter(() -> mClient.onIServiceBinderAvailable(false));
    }
}
