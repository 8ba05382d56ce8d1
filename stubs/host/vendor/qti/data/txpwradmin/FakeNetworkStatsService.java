/*
 * Stand-in for Android's network stats system service, which Robolectric lacks. The host's part
 * records entries with record(); install() publishes it as "netstats", so that the real
 * NetworkStatsManager answers querySummary and querySummaryForDevice from those entries.
 */
package vendor.qti.data.txpwradmin;

import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public class FakeNetworkStatsService extends INetworkStatsService.Default {
    /** Each entry: network (ConnectivityManager type), uid, set, rx bytes, tx bytes. */
    private final List<long[]> mEntries = new ArrayList<>();
    /** Sessions opened and not closed yet. */
    public int mOpenSessions;

    public static FakeNetworkStatsService install() {
        FakeNetworkStatsService service = new FakeNetworkStatsService();
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, service);
        return service;
    }

    public void record(int network, int uid, boolean foreground, long rxBytes, long txBytes) {
        mEntries.add(new long[] {network, uid,
                foreground ? NetworkStats.SET_FOREGROUND : NetworkStats.SET_DEFAULT, rxBytes, txBytes});
    }

    private NetworkStats summary(NetworkTemplate template, boolean perUid) {
        int network = template.getMatchRule() == NetworkTemplate.MATCH_WIFI
                ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkStats stats = new NetworkStats(0L, mEntries.size());
        for (long[] e : mEntries) {
            if (e[0] == network) {
                stats = stats.insertEntry(null, perUid ? (int) e[1] : NetworkStats.UID_ALL,
                        perUid ? (int) e[2] : NetworkStats.SET_ALL, NetworkStats.TAG_NONE,
                        e[3], 0L, e[4], 0L, 0L);
            }
        }
        return stats;
    }

    @Override
    public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
        mOpenSessions++;
        return new INetworkStatsSession.Default() {
            @Override
            public void close() {
                mOpenSessions--;
            }

            @Override
            public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end,
                    boolean includeTags) {
                // This stub ignores start, end and includeTags, so every recorded entry counts
                // whatever the window. Android's service instead sums only the usage that falls
                // inside the given interval.
                return summary(template, true);
            }

            @Override
            public NetworkStats getDeviceSummaryForNetwork(NetworkTemplate template, long start,
                    long end) {
                return summary(template, false);
            }
        };
    }
}
