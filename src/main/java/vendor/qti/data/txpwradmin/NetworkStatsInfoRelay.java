/*
 * Periodically gathers cumulative mobile and Wi-Fi usage, both per UID and device-wide, and hands
 * it to the supplied Handler as Bundles inside Messages. A Timer task posts a Runnable to the
 * Handler, so every query runs on the Handler's thread. Each run merges per-UID buckets by UID and
 * bucket state and attaches package names from a UID-to-package map. It then sends one what 6
 * message per network type for the UID list and one what 7 message per type for the totals. An
 * atomic counter limits how many runs can wait in the queue, and stopCollectingNetworkStats
 * cancels the timer and drops the cached maps and lists.
 */
package vendor.qti.data.txpwradmin;

import android.app.ActivityManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import vendor.qti.data.txpwrservice.ByteTuple;
import vendor.qti.data.txpwrservice.NetworkStatsParams;

public class NetworkStatsInfoRelay {
    private static final String LOGTAG = "txpwradmin:NS";

    /**
     * The send methods index the bundle arrays with ConnectivityManager's network type, whose
     * mobile and Wi-Fi values are also 0 and 1.
     */
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    /**
     * Length of both bundle arrays, so valid indexes are 0 and 1.
     */
    public static final int MAX_RAT_TYPES = 2;
    public static final int MAX_ACTIVE_STATS_COLLECTION_INSTANCES = 100;
    /**
     * Counts the collections posted and not finished yet. Ticks that find it at 100 or more post
     * nothing.
     */
    private final AtomicInteger activeStatsCollectionInstances;

    /**
     * Working list for one per-UID query, holding one entry per (uid, isFGStats) pair. It is
     * copied and cleared after each send, so nothing carries over from one query to the next.
     */
    private List<NetworkStatsParams> mCumulativeStatslist;
    /**
     * Maps UID to package name, rebuilt from PackageManager. When several packages share a UID,
     * the last one listed wins.
     */
    private HashMap<Integer, String> mPackageNameMap;
    /**
     * UIDs still missing from the map after a rebuild. A UID in this list no longer triggers a
     * rebuild until stopCollectingNetworkStats clears the list.
     */
    private List<Integer> unknownUidList;

    private Timer timer;
    private TimerTask mTimerTask;

    private Handler mHandler;
    private Context mContext;
    private ActivityManager mActivityManager;
    private NetworkStatsManager mStatsManager;
    /**
     * One Bundle per RAT is reused for every send: it is cleared, refilled and attached to each
     * new Message for that RAT.
     */
    private Bundle[] ratStatsBundle;
    private Bundle[] uidStatsBundle;

    public NetworkStatsInfoRelay(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mPackageNameMap = new HashMap<>();
        mCumulativeStatslist = new ArrayList<>();
        unknownUidList = new ArrayList<>();

        mStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
        mActivityManager = mContext.getSystemService(ActivityManager.class);
        // Fills the UID map before the first collection runs.
        updateInstalledPackagesInfo();

        activeStatsCollectionInstances = new AtomicInteger(0);

        ratStatsBundle = new Bundle[MAX_RAT_TYPES];
        uidStatsBundle = new Bundle[MAX_RAT_TYPES];
        // Both bundles are created for each RAT, so the send methods never meet an empty slot.
        for(int i = 0 ; i < MAX_RAT_TYPES; i++){
            ratStatsBundle[i] = new Bundle();
            uidStatsBundle[i] = new Bundle();
        }
    }

    /**
     * Cancels any earlier timer and then schedules a new one that fires at once and every interval
     * milliseconds after that. scheduleAtFixedRate throws IllegalArgumentException for an interval
     * of zero or less.
     */
    public void startCollectingNetworkStats(int interval){
        TxLog.v(LOGTAG,"Poll for every "+ interval +" millisec");
        // Stopping also clears the package map, so the first lookup after a restart triggers a
        // rebuild.
        stopCollectingNetworkStats();
        timer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                TxLog.v(LOGTAG, "Starting NetworkStats collection");
                // getAndIncrement reserves a slot before posting. For example, with 100 runs
                // already queued the value read is 100, so the increment is undone and nothing is
                // posted. Each posted run frees its slot at the end of
                // triggerNetworkStatsCollection.
                if (activeStatsCollectionInstances.getAndIncrement() < MAX_ACTIVE_STATS_COLLECTION_INSTANCES) {
                    mHandler.post(mRunnable);
                } else {
                    activeStatsCollectionInstances.decrementAndGet();
                }
            }
        };
        if (timer != null) {
            timer.scheduleAtFixedRate(mTimerTask, 0, interval);
        }
    }

    public void stopCollectingNetworkStats(){
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, which is why
            // startCollectingNetworkStats always creates a new one.
            timer.cancel();
            timer.purge();
        }
        mPackageNameMap.clear();
        mCumulativeStatslist.clear();
        unknownUidList.clear();
    }

    /**
     * Lists installed packages and looks up each one's uid through getApplicationInfo. A package
     * whose lookup throws keeps uid -1 and is left out of the map.
     */
    private void updateInstalledPackagesInfo() {
        mPackageNameMap.clear();
        List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        int uid;
        for (PackageInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;
            uid = -1;
            try {
                uid = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid;
            } catch (PackageManager.NameNotFoundException e) {
                TxLog.v(LOGTAG,"Was not able to find app");
            }
            if (uid != -1) {
                mPackageNameMap.put(uid, packageName);
            }
        }
        packages.clear();
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            triggerNetworkStatsCollection();
        }
    };

    /**
     * Queries run in a fixed order: per-UID mobile, per-UID Wi-Fi, then the two device totals. The
     * slot taken in the timer task is freed only after all four queries have returned.
     */
    private void triggerNetworkStatsCollection() {
        calculateCumulativeUidStats(TYPE_MOBILE);
        calculateCumulativeUidStats(TYPE_WIFI);
        calculateCumulativeRatStats(TYPE_MOBILE);
        calculateCumulativeRatStats(TYPE_WIFI);
        activeStatsCollectionInstances.decrementAndGet();
    }

    /**
     * Sums every bucket from time 0 to now. isFGStats comes from the bucket's own state, while
     * isInForeground comes from the UID's current importance. For example, two background-state
     * buckets for one UID with rx 100 and 50 become a single entry with rx 150, and a
     * foreground-state bucket for the same UID gets its own entry.
     */
    private void calculateCumulativeUidStats(int ratType) {
        int networkType = -1;
        NetworkStats.Bucket statsBucket = new NetworkStats.Bucket();
        if (ratType == TYPE_MOBILE) {
            networkType = ConnectivityManager.TYPE_MOBILE;
        } else if (ratType == TYPE_WIFI) {
            networkType = ConnectivityManager.TYPE_WIFI;
        }
        try {
            long currentTimeInMillis = System.currentTimeMillis();
            TxLog.v(LOGTAG, "Collecting UID stats at "+ currentTimeInMillis
                                         +" for network type " + networkType);
            NetworkStats cumulativeStats = mStatsManager.querySummary(networkType, null, 0L, currentTimeInMillis);

            while(cumulativeStats.getNextBucket(statsBucket)){
                int uid = statsBucket.getUid();
                boolean isApplicationInFG = false;
                // IMPORTANCE_FOREGROUND or a lower importance counts as foreground.
                if(mActivityManager.getUidImportance(uid)
                        <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    isApplicationInFG = true;
                }
                TxLog.v(LOGTAG, "calculateCumulativeUidStats: "
                                    +"Is application is foreground " + isApplicationInFG);
                boolean isFg = statsBucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND;
                String packageName = mPackageNameMap.get(uid);
                TxLog.v(LOGTAG, "calculateCumulativeUidStats: Package name for this UID "
                                                    + packageName +" "+ uid);
                // A UID missing from the map causes at most one full rebuild. If it is still
                // missing afterwards, it goes into unknownUidList, so later buckets and later runs
                // skip the rebuild.
                if ((packageName == null || packageName.isEmpty())
                        && !unknownUidList.contains(uid)) {
                    updateInstalledPackagesInfo();
                }
                packageName = mPackageNameMap.get(uid);
                if (packageName == null || packageName.isEmpty()) {
                    if (!unknownUidList.contains(uid)) {
                        TxLog.v(LOGTAG, "Add UID to unknownUidlist "+uid);
                        unknownUidList.add(uid);
                    }
                    // Unknown UIDs are still reported, with an empty package name.
                    packageName = "";
                }
                int listEntry;
                ByteTuple tuple;
                NetworkStatsParams statsEntry = new NetworkStatsParams();
                // For an existing entry, the bytes are added and the foreground flag is replaced
                // by the latest lookup.
                if ((listEntry = indexOfCurrentEntry(uid, isFg)) != -1) {
                    statsEntry = mCumulativeStatslist.get(listEntry);
                    statsEntry.isInForeground = isApplicationInFG;
                    statsEntry.tuple.rxBytes += statsBucket.getRxBytes();
                    statsEntry.tuple.txBytes += statsBucket.getTxBytes();
                    mCumulativeStatslist.set(listEntry, statsEntry);
                } else {
                    tuple = new ByteTuple();
                    statsEntry.uid = uid;
                    statsEntry.isFGStats = isFg;
                    statsEntry.isInForeground = isApplicationInFG;
                    statsEntry.packageName = packageName;
                    tuple.rxBytes = statsBucket.getRxBytes();
                    tuple.txBytes = statsBucket.getTxBytes();
                    statsEntry.tuple = tuple;
                    mCumulativeStatslist.add(statsEntry);
                }
            }
            cumulativeStats.close();
            // A copy is sent so that clearing the working list on the next line does not empty the
            // list held in the Bundle.
            ArrayList<NetworkStatsParams> info = new ArrayList<NetworkStatsParams> (mCumulativeStatslist);
            sendUidStats(networkType, info);
            mCumulativeStatslist.clear();
        } catch(RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads device-wide totals for one network type from time 0 to now. A null bucket sends
     * nothing.
     */
    private void calculateCumulativeRatStats(int ratType){
        NetworkStats.Bucket statsBucket;
        int networkType = -1;

        if (ratType == TYPE_MOBILE) {
            networkType = ConnectivityManager.TYPE_MOBILE;
        } else if (ratType == TYPE_WIFI) {
            networkType = ConnectivityManager.TYPE_WIFI;
        }

        try {
            long currentTimeInMillis = System.currentTimeMillis();
            TxLog.v(LOGTAG, "Collecting rat stats at "+ currentTimeInMillis
                    +" for networkType " + networkType);
            statsBucket = mStatsManager.querySummaryForDevice(networkType,
                                 null, 0L, currentTimeInMillis);
            if(statsBucket != null){
                sendTotalRatStats(networkType, statsBucket.getRxBytes(), statsBucket.getTxBytes());
            }
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * The Handler gets what 6 with RAT_TYPE and UID_STATS_LIST. Any exception is logged and the
     * message is dropped.
     */
    private void sendUidStats(int rat, ArrayList<NetworkStatsParams> appStats) {
        try {
            TxLog.v(LOGTAG, "Sending Uid Stats");
            uidStatsBundle[rat].clear();
            Message msg = mHandler.obtainMessage();
            // Per-UID stats event
            msg.what = 6;
            uidStatsBundle[rat].putInt("RAT_TYPE", rat);
            uidStatsBundle[rat].putParcelableArrayList("UID_STATS_LIST",appStats);
            msg.obj = uidStatsBundle[rat];
            mHandler.sendMessage(msg);

        } catch (Exception e) {
            TxLog.v(LOGTAG, "sendUidInfo exception occured" + e);
        }
    }

    /**
     * The Handler gets what 7 with RAT_TYPE, RX_BYTES and TX_BYTES. Any exception is logged and
     * dropped.
     */
    private void sendTotalRatStats(int rat, long rxBytes, long txBytes) {
        try {
            TxLog.v(LOGTAG, "sendTotalRatStats: "+rxBytes+" "+txBytes);
            ratStatsBundle[rat].clear();
            Message msg = mHandler.obtainMessage();
            // Total RAT stats event
            msg.what = 7;
            ratStatsBundle[rat].putInt("RAT_TYPE", rat);
            ratStatsBundle[rat].putLong("RX_BYTES",rxBytes);
            ratStatsBundle[rat].putLong("TX_BYTES",txBytes);
            msg.obj = ratStatsBundle[rat];
            mHandler.sendMessage(msg);

        } catch (Exception e) {
            TxLog.v(LOGTAG, "sendRatInfo exception occured" + e);
        }
    }

    /**
     * Linear scan over the working list, so each bucket costs time proportional to the number of
     * entries. Returns -1 when no entry matches both uid and isFg.
     */
    private int indexOfCurrentEntry(int uid, boolean isFg) {
        NetworkStatsParams currentEntry;
        for (int i = 0; i < mCumulativeStatslist.size(); i++) {
            currentEntry = mCumulativeStatslist.get(i);
            if (currentEntry.uid == uid && currentEntry.isFGStats == isFg) {
                return i;
            }
        }
        return -1;
    }
}
