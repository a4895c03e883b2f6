/*
 * Stand-in for the native library "wndecryptor" (libwndecryptor.so) that NativeDecoder loads with
 * System.loadLibrary("wndecryptor"). The GPU texture codecs (KTX/ASTC/ETC2) are not rebuilt: it is
 * inert and decodes or encodes nothing, so each call answers null, which NativeDecoder and its
 * callers treat as a texture that cannot be converted.
 * Built by the Maven build (pom.xml) with gcc into target/native/libwndecryptor.so.
 */
#include <jni.h>

#define DECODER(name) JNICALL Java_com_norvavex_bronline_neizzir_converter_NativeDecoder_##name

JNIEXPORT jbyteArray DECODER(decodeKtxToRgba)(JNIEnv *env, jobject self, jbyteArray ktx) {
    return NULL;
}

JNIEXPORT jbyteArray DECODER(encodeRgbaToBtxCompressed)(JNIEnv *env, jobject self, jbyteArray rgba,
                                                        jint width, jint height, jint profile,
                                                        jint btxPrefix) {
    return NULL;
}
