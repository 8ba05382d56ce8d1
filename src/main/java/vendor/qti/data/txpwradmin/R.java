package vendor.qti.data.txpwradmin;

public final class R {
}
