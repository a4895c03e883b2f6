/*
 * Stand-in for the native library "kolson" (libkolson.so) that KolsonLibrary loads with
 * System.loadLibrary("kolson"). It holds only the JNI entries that the Java code calls and is
 * inert: rendering does nothing, no security check is made, so no key is ever confirmed, the user
 * is never premium, and no optional library is approved.
 * Built by the Maven build (pom.xml) with gcc into target/native/libkolson.so.
 */
#include <jni.h>
#include <stdio.h>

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

/*
 * KolsonCustomBridge: the native side of a Custom change. The stand-in applies nothing to a game;
 * it keeps one reserved operation and the phase that its decision leads to, so that the bridge's
 * reserve, prepare, decide and status calls follow their real order.
 */
#define BRIDGE(name) JNICALL Java_com_norvavex_bronline_neizzir_KolsonCustomBridge_##name

static jlong reserved_token = 0;
static jint revision = 0;
static const char *phase = "idle";

JNIEXPORT jint BRIDGE(nativeReserve)(JNIEnv *env, jclass cls, jlong token) {
    if (reserved_token != 0 && reserved_token != token) return 0;
    reserved_token = token;
    phase = "reserved";
    return ++revision;
}

JNIEXPORT jboolean BRIDGE(nativePrepare)(JNIEnv *env, jclass cls, jlong token, jstring generation,
                                         jbyteArray change) {
    if (token != reserved_token) return JNI_FALSE;
    phase = "ready";
    return JNI_TRUE;
}

/* Publication refused by the launcher (commit false) ends the operation as failed. */
JNIEXPORT void BRIDGE(nativeDecide)(JNIEnv *env, jclass cls, jlong token, jboolean commit,
                                    jbyteArray error) {
    if (token != reserved_token) return;
    phase = commit ? "complete" : "failed";
    reserved_token = 0;
}

JNIEXPORT jstring BRIDGE(nativeStatus)(JNIEnv *env, jclass cls, jlong token) {
    char json[64];
    snprintf(json, sizeof json, "{\"phase\":\"%s\"}", phase);
    return (*env)->NewStringUTF(env, json);
}

/* There is no game UI to show the category's state. */
JNIEXPORT void BRIDGE(nativeSnapshot)(JNIEnv *env, jclass cls, jstring category, jlong request,
                                      jbyteArray json) {}

/* The game's payload formats are not checked here: every payload is refused with a message. */
JNIEXPORT jstring BRIDGE(nativeValidate)(JNIEnv *env, jclass cls, jstring path, jstring output,
                                         jint kind) {
    return (*env)->NewStringUTF(env, "Проверка Custom недоступна");
}

JNIEXPORT void BRIDGE(nativeText)(JNIEnv *env, jclass cls, jlong session, jstring field,
                                  jbyteArray text, jboolean done) {}

/* KolsonMultiTouch: there is no game to take the touches, so none is consumed. */
JNIEXPORT jboolean JNICALL Java_com_norvavex_bronline_neizzir_KolsonMultiTouch_nativeTouch(
        JNIEnv *env, jclass cls, jint action, jint actionId, jint count, jintArray ids,
        jintArray xs, jintArray ys) {
    return JNI_FALSE;
}
