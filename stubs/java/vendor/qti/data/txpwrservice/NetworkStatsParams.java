/*
 * Stand-in for the vendor transmit-power service's NetworkStatsParams type, which can't be had
 * here: only the members that txpwradmin uses.
 */
package vendor.qti.data.txpwrservice;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkStatsParams implements Parcelable {
    public int uid;
    public boolean isFGStats;
    public boolean isInForeground;
    public String packageName;
    public ByteTuple tuple;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeBoolean(isFGStats);
        dest.writeBoolean(isInForeground);
        dest.writeString(packageName);
        tuple.writeToParcel(dest, flags);
    }
}
