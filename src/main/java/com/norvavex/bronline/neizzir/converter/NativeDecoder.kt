/*
 * Wraps a native library, loaded on first use of the object, that decodes KTX to RGBA and encodes
 * RGBA to BTX under one of the profile constants.
 */
package com.norvavex.bronline.neizzir.converter

import android.util.Log

object NativeDecoder {
    init { System.loadLibrary("wndecryptor") }

    external fun decodeKtxToRgba(ktxData: ByteArray): ByteArray?
    external fun encodeRgbaToBtxCompressed(
        rgbaData: ByteArray, width: Int, height: Int, profile: Int, btxPrefix: Int
    ): ByteArray?

    const val PROFILE_ASTC_4X4_RGBA = 0
    const val PROFILE_ASTC_6X6_RGBA = 1
    const val PROFILE_ETC2_RGBA     = 2
    const val PROFILE_ETC2_RGB      = 3

    /**
     * Tries the whole buffer, then again without its first four bytes; each Throwable is logged,
     * and null is returned if both fail or the buffer has four bytes or fewer.
     */
    fun decodeWithFallback(ktxData: ByteArray): ByteArray? {
        try {
            decodeKtxToRgba(ktxData)?.let { return it }
        } catch (e: Throwable) { LOGE("Primary decode failed", e) }

        if (ktxData.size > 4) {
            try {
                val skipped = ktxData.copyOfRange(4, ktxData.size)
                decodeKtxToRgba(skipped)?.let { return it }
            } catch (e: Throwable) { LOGE("Fallback decode failed", e) }
        }
        return null
    }

    private fun LOGI(msg: String) = Log.i("NativeDecoder", msg)
    private fun LOGE(msg: String, e: Throwable? = null) = Log.e("NativeDecoder", msg, e)
}
