/*
 * Stand-in for the vendor transmit-power service's ByteTuple type, which can't be had here: only
 * the members that txpwradmin uses.
 */
package vendor.qti.data.txpwrservice;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteTuple implements Parcelable {
    public long rxBytes;
    public long txBytes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rxBytes);
        dest.writeLong(txBytes);
    }
}
