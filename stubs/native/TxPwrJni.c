/*
 * Stand-in for the vendor TxPwrJni library and the transmit-power service behind it, a device that
 * can't be had here. It implements JniHelper's natives and logs, with tag TxPwrJni through
 * android.util.Log, what each one received. initialize() stands for the connection to the
 * service, which is always there: it reports the service binder as available.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "TxPwrJni"),
            (*env)->NewStringUTF(env, msg));
}

static jmethodID parcelMethod(JNIEnv *env, jobject p, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), name, sig);
}

static jlong readLong(JNIEnv *env, jobject p) {
    return (*env)->CallLongMethod(env, p, parcelMethod(env, p, "readLong", "()J"));
}

/* Reads a ByteTuple, written as rxBytes then txBytes, into buf. */
static void readTuple(JNIEnv *env, jobject p, char *buf, size_t size) {
    long long rx = readLong(env, p);
    long long tx = readLong(env, p);
    snprintf(buf, size, "rx=%lld tx=%lld", rx, tx);
}

JNIEXPORT void JNICALL Java_vendor_qti_data_txpwradmin_JniHelper_initialize(JNIEnv *env, jclass c) {
    logLine(env, "initialize: service binder available");
    jclass client = (*env)->FindClass(env, "vendor/qti/data/txpwradmin/StxPwrAidlClient");
    jobject obj = (*env)->NewObject(env, client, (*env)->GetMethodID(env, client, "<init>", "()V"));
    (*env)->CallVoidMethod(env, obj,
            (*env)->GetMethodID(env, client, "onIServiceBinderAvailable", "(Z)V"), JNI_TRUE);
}

JNIEXPORT void JNICALL Java_vendor_qti_data_txpwradmin_JniHelper_sendRadioStatus(JNIEnv *env,
        jclass c, jboolean apm, jboolean wifi, jboolean bt) {
    char buf[128];
    snprintf(buf, sizeof buf, "sendRadioStatus apm=%s wifi=%s bt=%s", apm ? "true" : "false",
            wifi ? "true" : "false", bt ? "true" : "false");
    logLine(env, buf);
}

JNIEXPORT void JNICALL Java_vendor_qti_data_txpwradmin_JniHelper_sendScreenState(JNIEnv *env,
        jclass c, jboolean on) {
    logLine(env, on ? "sendScreenState on=true" : "sendScreenState on=false");
}

JNIEXPORT void JNICALL Java_vendor_qti_data_txpwradmin_JniHelper_sendNetworkStatsForNetworkType(
        JNIEnv *env, jclass c, jint rat, jobject p) {
    char tuple[96], buf[160];
    (*env)->CallVoidMethod(env, p, parcelMethod(env, p, "setDataPosition", "(I)V"), 0);
    readTuple(env, p, tuple, sizeof tuple);
    snprintf(buf, sizeof buf, "sendNetworkStatsForNetworkType rat=%d %s", rat, tuple);
    logLine(env, buf);
}

/* Each Parcel holds one NetworkStatsParams, read in the order writeToParcel wrote it. */
JNIEXPORT void JNICALL Java_vendor_qti_data_txpwradmin_JniHelper_sendNetworkStatsForAllUids(
        JNIEnv *env, jclass c, jint rat, jobjectArray arr) {
    char tuple[96], buf[512];
    jsize count = (*env)->GetArrayLength(env, arr);
    snprintf(buf, sizeof buf, "sendNetworkStatsForAllUids rat=%d count=%d", rat, count);
    logLine(env, buf);
    for (jsize n = 0; n < count; n++) {
        jobject p = (*env)->GetObjectArrayElement(env, arr, n);
        (*env)->CallVoidMethod(env, p, parcelMethod(env, p, "setDataPosition", "(I)V"), 0);
        jint uid = (*env)->CallIntMethod(env, p, parcelMethod(env, p, "readInt", "()I"));
        jmethodID readBoolean = parcelMethod(env, p, "readBoolean", "()Z");
        jboolean isFGStats = (*env)->CallBooleanMethod(env, p, readBoolean);
        jboolean isInForeground = (*env)->CallBooleanMethod(env, p, readBoolean);
        jstring name = (*env)->CallObjectMethod(env, p,
                parcelMethod(env, p, "readString", "()Ljava/lang/String;"));
        const char *chars = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
        readTuple(env, p, tuple, sizeof tuple);
        snprintf(buf, sizeof buf, "uid=%d isFGStats=%s isInForeground=%s packageName=%s %s", uid,
                isFGStats ? "true" : "false", isInForeground ? "true" : "false",
                chars ? chars : "null", tuple);
        if (chars) {
            (*env)->ReleaseStringUTFChars(env, name, chars);
        }
        logLine(env, buf);
    }
}
