/*
 * Produces a device identifier string. current prefers the secure android_id setting, and when it
 * reads as all zeros falls back to an id hashed from the public key of an EC key in the Android
 * keystore, creating that key on first use. A successful fallback is cached in memory; a failure
 * stores its exception class name in lastError and yields an empty string.
 */
package com.norvavex.bronline.neizzir

import android.content.Context
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec

/**
 * Device identifier: uses `android_id`, or an id derived from a keystore key when `android_id` is all zeros.
 */
object DeviceIdentity {
    const val PREFIX = "fa11"
    private const val ALIAS = "neizzir_device_identity_v1"
    private val lock = Any()

    @Volatile
    private var cached: String? = null

    @Volatile
    var lastError: String? = null
        private set

    /**
     * Null and empty are not blank, so current returns them unchanged without touching the
     * keystore.
     */
    @JvmStatic
    fun isBlank(raw: String?): Boolean =
        raw?.isNotEmpty() == true && raw.all { it == '0' }

    @JvmStatic
    fun current(context: Context): String? {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (!isBlank(androidId)) return androidId
        // An empty fallback means the keystore step failed, so the all-zeros android_id is
        // returned instead.
        return fallback().ifEmpty { androidId }
    }

    @JvmStatic
    fun fallback(): String {
        cached?.let { return it }
        // The second read under the lock keeps two threads from both generating a key; failures
        // are not cached, so a later call retries.
        return synchronized(lock) {
            cached?.let { return@synchronized it }
            try {
                val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // Reusing the key under this alias keeps the id the same across runs.
                val certificate = store.getCertificate(ALIAS) ?: KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                    .run {
                        initialize(
                            KeyGenParameterSpec.Builder(
                                ALIAS,
                                KeyProperties.PURPOSE_SIGN
                            )
                                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .build()
                        )
                        generateKeyPair()
                        store.getCertificate(ALIAS)
                    }
                derive(certificate.publicKey.encoded).also {
                    cached = it
                    lastError = null
                }
            } catch (failure: Throwable) {
                lastError = failure::class.java.simpleName
                ""
            }
        }
    }

    fun derive(publicKey: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("neizzir-device-identity-v1\u0000".toByteArray(Charsets.US_ASCII) + publicKey)
        // Six digest bytes give twelve hex characters, so the id is sixteen characters with the
        // prefix.
        val suffix = digest.take(6).joinToString("") { "%02x".format(it) }
        return PREFIX + suffix
    }
}
