/*
 * Stand-in for the native library "kolson" (libkolson.so) that KolsonLibrary loads with
 * System.loadLibrary("kolson"). It holds only the JNI entries that the Java code calls and is
 * inert: rendering does nothing, no security check is made, so no key is ever confirmed, the user
 * is never premium, and no optional library is approved.
 * Built by the Maven build (pom.xml) with gcc into target/native/libkolson.so.
 */
#include <jni.h>

#define KOLSON(name) JNICALL Java_com_norvavex_bronline_neizzir_KolsonLibrary_##name

/* Security status before (and without) any check: neither confirmed nor refused. */
static const jint STATUS_NOT_CHECKED = 0;

JNIEXPORT void KOLSON(updateScreen)(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void KOLSON(step)(JNIEnv *env, jclass cls) {}
JNIEXPORT void KOLSON(updateScreen1)(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void KOLSON(step1)(JNIEnv *env, jclass cls) {}
JNIEXPORT void KOLSON(prepareGameStartupNative)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean KOLSON(prepareOptionalLibrary)(JNIEnv *env, jclass cls, jstring name) {
    return JNI_FALSE;
}

JNIEXPORT void KOLSON(initSecurity)(JNIEnv *env, jclass cls, jstring key, jstring androidId,
                                    jstring deviceName) {}

JNIEXPORT jint KOLSON(getSecurityStatus)(JNIEnv *env, jclass cls) {
    return STATUS_NOT_CHECKED;
}

JNIEXPORT jstring KOLSON(getSecurityReason)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean KOLSON(isPremiumUser)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}
