/*
 * Parses an X.509 attestation extension into a JSONObject and builds three things on top of it: a
 * one-line summary, a fallback-package check and an on-device probe. describe finds the extension
 * and describeExtension walks its DER with the nested Der reader. applicationId fills in the
 * package and digest arrays, and summary and isFallbackPackage only read keys that these methods
 * put. probe generates a fresh attested EC key under one fixed alias for each attempt, describes
 * its first certificate and compares it with this app's package name, version code and signing
 * digests. The only shared state is the key store entry under PROBE_ALIAS, which probe deletes
 * before each attempt and again after each attempt that succeeds.
 */
package com.norvavex.bronline.neizzir.support

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

import org.json.JSONArray
import org.json.JSONObject

object SupportAttestation {
    /**
     * Object identifier passed to getExtensionValue; a certificate without it is described only as
     * {"extension":"absent"}.
     */
    private const val EXTENSION = "1.3.6.1.4.1.11129.2.1.17"
    /**
     * Every attempt uses this one alias, which is why probe deletes any existing entry before
     * generating.
     */
    private const val PROBE_ALIAS = "neizzir_support_attestation_probe"

    // Authorization list tags read from the attestation record.
    private const val TAG_ROOT_OF_TRUST = 704
    private const val TAG_OS_VERSION = 705
    private const val TAG_OS_PATCH = 706
    private const val TAG_APPLICATION_ID = 709
    private const val TAG_VENDOR_PATCH = 718
    private const val TAG_BOOT_PATCH = 719

    /**
     * Builds one line such as "aaid=a.b@3 digests=1 level=tee keymint=100 os=1/2 boot=verified
     * locked=true", with "?" for missing keys. Any failure, including a null or non-X.509
     * certificate, yields "aaid=unparsed" plus the exception's simple class name.
     */
    @JvmStatic
    fun summary(certificate: Certificate?): String {
        return runCatching {
            val description = describe(certificate as X509Certificate)
            val packages = description.optJSONArray("packages")
            // Each package becomes name@version and the results are joined by commas; an absent or
            // empty array leaves an empty string, which is printed as "none".
            val names = buildList {
                if (packages != null) {
                    for (index in 0 until packages.length()) {
                        val item = packages.getJSONObject(index)
                        add("${item.optString("name")}@${item.optLong("version")}")
                    }
                }
            }.joinToString(",")
            "aaid=${names.ifEmpty { "none" }} " +
                "digests=${description.optJSONArray("signatureDigests")?.length() ?: 0} " +
                "level=${description.optString("attestationSecurityLevel", "?")} " +
                "keymint=${description.optString("keymintVersion", "?")} " +
                "os=${description.optString("osVersion", "?")}/" +
                "${description.optString("osPatchLevel", "?")} " +
                "boot=${description.optString("verifiedBootState", "?")} " +
                "locked=${description.optString("deviceLocked", "?")}"
        }.getOrElse { "aaid=unparsed ${it.javaClass.simpleName}" }
    }

    /**
     * True when the certificate's attestation lists at least one package and
     * every listed package is reported as "UnknownPackage".
     */
    @JvmStatic
    fun isFallbackPackage(certificate: Certificate?): Boolean = runCatching {
        // Any exception, whether from casting a null certificate or from parsing, becomes false
        // instead of propagating.
        isFallbackPackage(describe(certificate as X509Certificate))
    }.getOrDefault(false)

    fun isFallbackPackage(parsed: JSONObject): Boolean {
        // A description without a packages array, such as one for an absent extension, is never a
        // fallback.
        val packages = parsed.optJSONArray("packages") ?: return false
        if (packages.length() <= 0) return false
        // Two entries both named "UnknownPackage" give true; a single entry with any other name
        // gives false.
        return (0 until packages.length()).all { index ->
            packages.getJSONObject(index).optString("name") == "UnknownPackage"
        }
    }

    fun describe(certificate: X509Certificate): JSONObject {
        // The returned bytes are still wrapped in a DER OCTET STRING, which describeExtension
        // unwraps first.
        val extension = certificate.getExtensionValue(EXTENSION)
            ?: return JSONObject().put("extension", "absent")
        return describeExtension(extension)
    }

    /**
     * Fields are taken by position, so a record with fewer than eight fields throws to the caller;
     * the DER reader's require failures propagate the same way.
     */
    fun describeExtension(raw: ByteArray): JSONObject {
        val result = JSONObject()
        val octets = Der.read(raw, 0)
        val sequence = Der.read(octets.content(), 0)
        val fields = sequence.children()
        result.put("attestationVersion", fields[0].number())
        result.put("attestationSecurityLevel", level(fields[1].number()))
        result.put("keymintVersion", fields[2].number())
        result.put("keymintSecurityLevel", level(fields[3].number()))
        // Only the challenge length is reported, not its bytes.
        result.put("challengeBytes", fields[4].content().size)
        // Index 5 is never read. Lists 6 and 7 are scanned in that order, so if a tag appears in
        // both, the "tee" value overwrites the "software" one.
        for (authorization in listOf("software" to fields[6], "tee" to fields[7])) {
            for (child in authorization.second.children()) {
                // Only context-specific children carry authorization tags, and each wraps its
                // value as its first child; an empty wrapper is skipped.
                if (child.tagClass != Der.CONTEXT) continue
                val value = child.children().firstOrNull() ?: continue
                when (child.tag) {
                    TAG_ROOT_OF_TRUST -> {
                        val values = value.children()
                        result.put("rootOfTrustIn", authorization.first)
                        // Locked means the first content byte is nonzero; the element at index 0
                        // of the root of trust is not read.
                        result.put("deviceLocked", values[1].content().firstOrNull()?.toInt() != 0)
                        result.put("verifiedBootState", bootState(values[2].number()))
                    }
                    TAG_OS_VERSION -> result.put("osVersion", value.number())
                    TAG_OS_PATCH -> result.put("osPatchLevel", value.number())
                    TAG_VENDOR_PATCH -> result.put("vendorPatchLevel", value.number())
                    TAG_BOOT_PATCH -> result.put("bootPatchLevel", value.number())
                    // The value is an OCTET STRING whose content is itself DER, so it is parsed
                    // again from offset 0.
                    TAG_APPLICATION_ID -> applicationId(Der.read(value.content(), 0), result)
                }
            }
        }
        return result
    }

    /**
     * Expects a sequence whose first field is a set of (name, version) pairs, with names decoded
     * as UTF-8, and whose optional second field is a set of digests. Both arrays are put even when
     * empty.
     */
    private fun applicationId(value: Der, result: JSONObject) {
        val fields = value.children()
        val packages = JSONArray()
        for (item in fields[0].children()) {
            val pair = item.children()
            packages.put(
                JSONObject()
                    .put("name", pair[0].content().toString(Charsets.UTF_8))
                    .put("version", pair[1].number()),
            )
        }
        val digests = JSONArray()
        if (fields.size > 1) {
            for (digest in fields[1].children()) {
                // Uses the same hex form as ownSignatureDigests, so probe can compare the two as
                // plain strings.
                digests.put(hex(digest.content()))
            }
        }
        result.put("packages", packages)
        result.put("signatureDigests", digests)
    }

    /**
     * Generates an attested probe key [attempts] times and reports how each
     * attestation matches this app's package, version and signing digests.
     */
    fun probe(context: Context, attempts: Int = 2): JSONObject {
        val appContext = context.applicationContext
        val result = JSONObject()
        result.put("expectedPackage", appContext.packageName)
        result.put("expectedVersion", packageVersion(appContext))
        val ownDigests = ownSignatureDigests(appContext)
        result.put("ownSignatureDigests", JSONArray(ownDigests))
        val runs = JSONArray()
        var matched = 0
        // An attempts value of zero or less leaves runs empty and matchedRuns at 0.
        for (attempt in 1..attempts) {
            val run = JSONObject().put("attempt", attempt)
            val started = SystemClock.elapsedRealtime()
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // Clears any key left by an earlier attempt whose closing delete was skipped by an
                // exception; a failed delete is ignored.
                runCatching { keyStore.deleteEntry(PROBE_ALIAS) }
                // A fresh 32-byte random challenge for each attempt; describe reports only its
                // length, as challengeBytes.
                val challenge = ByteArray(32).also(SecureRandom()::nextBytes)
                val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                val spec = KeyGenParameterSpec.Builder(
                    PROBE_ALIAS,
                    KeyProperties.PURPOSE_SIGN,
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build()
                generator.initialize(spec)
                generator.generateKeyPair()
                // A null chain is treated as empty, giving chainCount 0 and no certificate
                // description.
                val chain = keyStore.getCertificateChain(PROBE_ALIAS) ?: emptyArray()
                run.put("chainCount", chain.size)
                run.put("chainBytes", chain.sumOf { it.encoded.size })
                val leaf = chain.firstOrNull() as? X509Certificate
                if (leaf != null) {
                    val description = describe(leaf)
                    run.put("certificate", description)
                    val packages = description.optJSONArray("packages")
                    val packageMatches = packages?.let { entries ->
                        (0 until entries.length()).any { index ->
                            val entry = entries.getJSONObject(index)
                            // An entry matches only when both its name and its version code equal
                            // this app's; packageVersion is queried again for each entry.
                            entry.optString("name") == appContext.packageName &&
                                entry.optLong("version") == packageVersion(appContext)
                        }
                    } ?: false
                    val digestMatches = description.optJSONArray("signatureDigests")?.let { digests ->
                        (0 until digests.length()).any { index -> digests.optString(index) in ownDigests }
                    } ?: false
                    run.put("packageMatches", packageMatches)
                    run.put("signatureMatches", digestMatches)
                    // matchedRuns counts only attempts where both checks passed; a describe
                    // failure jumps to the catch and counts as no match.
                    if (packageMatches && digestMatches) matched += 1
                }
                // Serial number and expiry of every X.509 certificate in the chain.
                run.put(
                    "chain",
                    JSONArray().apply {
                        for (position in chain.indices) {
                            // Positions keep the original chain index even when a non-X.509 entry
                            // is skipped; notAfter is in whole seconds since the epoch.
                            val certificate = chain[position] as? X509Certificate ?: continue
                            put(
                                JSONObject()
                                    .put("position", position)
                                    .put("serial", certificate.serialNumber.toString(16))
                                    .put("notAfter", certificate.notAfter.time / 1000),
                            )
                        }
                    },
                )
                val anchor = chain.lastOrNull() as? X509Certificate
                if (anchor != null) {
                    val subject = anchor.subjectX500Principal.name
                    // The last certificate's subject is capped at 160 characters.
                    run.put("rootSubject", subject.take(160))
                    // The fingerprint covers only the encoded public key, not the whole
                    // certificate.
                    val keySpki = MessageDigest.getInstance("SHA-256")
                        .digest(anchor.publicKey.encoded)
                    run.put("rootKeySha256", hex(keySpki))
                }
                // Reached only when no exception occurred earlier in the attempt.
                runCatching { keyStore.deleteEntry(PROBE_ALIAS) }
            } catch (error: Throwable) {
                // Any Throwable is recorded in this run and the loop moves on to the next attempt;
                // the message and cause text are capped at 300 characters.
                run.put("error", error.javaClass.name)
                run.put("message", error.message.orEmpty().take(300))
                error.cause?.let { cause ->
                    run.put("cause", "${cause.javaClass.name}: ${cause.message.orEmpty().take(300)}")
                }
            }
            // Elapsed time is recorded for failed attempts too.
            run.put("elapsedMs", SystemClock.elapsedRealtime() - started)
            runs.put(run)
        }
        result.put("runs", runs)
        result.put("matchedRuns", matched)
        return result
    }

    /**
     * Returns lowercase hex SHA-256 digests of the signing certificates, or an empty list on any
     * failure.
     */
    fun ownSignatureDigests(context: Context): List<String> = runCatching {
        val packageManager = context.packageManager
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo
            when {
                signingInfo == null -> emptyArray<Signature>()
                // With several signers, the current signer set is used; with a single signer, its
                // certificate history is used, which can hold more than one certificate.
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        signers.orEmpty().map { signature ->
            hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        }
    }.getOrDefault(emptyList())

    /**
     * Returns -1 when the package info cannot be read.
     */
    private fun packageVersion(context: Context): Long = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(-1)

    /**
     * Unknown values keep their number, for example 5 becomes "level5".
     */
    private fun level(value: Long): String = when (value) {
        0L -> "software"
        1L -> "tee"
        2L -> "strongbox"
        else -> "level$value"
    }

    /**
     * Unknown values keep their number, for example 7 becomes "state7".
     */
    private fun bootState(value: Long): String = when (value) {
        0L -> "verified"
        1L -> "selfSigned"
        2L -> "unverified"
        3L -> "failed"
        else -> "state$value"
    }

    /**
     * Each byte becomes two lowercase hex digits, for example -1 becomes "ff", so a 32-byte digest
     * yields 64 characters.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * One DER element viewed over a shared array: content spans from up to next, and next is the
     * offset just past the element, where its next sibling starts.
     */
    class Der(
        val tagClass: Int,
        val tag: Int,
        private val data: ByteArray,
        private val from: Int,
        val next: Int,
    ) {
        fun content(): ByteArray = data.copyOfRange(from, next)

        /**
         * Parses consecutive elements inside the content, passing next as the limit so that no
         * child can extend past its parent.
         */
        fun children(): List<Der> {
            val result = ArrayList<Der>()
            var position = from
            while (position < next) {
                val child = read(data, position, next)
                result += child
                position = child.next
            }
            return result
        }

        /**
         * Reads the bytes as a big-endian unsigned number: 0x01 0x00 gives 256, and 0xFF gives
         * 255. Empty content, or content longer than nine bytes, fails the require.
         */
        fun number(): Long {
            require(next - from in 1..9) { "integer length ${next - from}" }
            var result = 0L
            for (index in from until next) {
                result = (result shl 8) or (data[index].toLong() and 0xff)
            }
            return result
        }

        companion object {
            /**
             * The class is the identifier byte shifted right by six; 2 is the context-specific
             * class.
             */
            const val CONTEXT = 2

            /**
             * limit defaults to the end of the array; children passes its parent's end instead.
             */
            fun read(data: ByteArray, start: Int, limit: Int = data.size): Der {
                require(start < limit) { "truncated tag" }
                var position = start + 1
                val first = data[start].toInt() and 0xff
                var tag = first and 0x1f
                // Low five bits of 31 mean a multi-byte tag made of base-128 groups, where a set
                // high bit means another group follows. For 0xBF 0x85 0x40: 0xBF gives class 2 and
                // 31, 0x85 gives 5 and continues, and 0x40 gives 5*128+64=704.
                if (tag == 31) {
                    tag = 0
                    do {
                        require(position < limit) { "truncated long tag" }
                        val next = data[position++].toInt() and 0xff
                        tag = (tag shl 7) or (next and 0x7f)
                        // Bound the accumulated tag so that it cannot overflow.
                        require(tag < (1 shl 20)) { "tag too large" }
                    } while (next and 0x80 != 0)
                }
                require(position < limit) { "truncated length" }
                var length = data[position++].toInt() and 0xff
                // In the long form, the low seven bits count the length bytes, from 1 to 4; 0x82
                // 0x01 0x00 gives 256.
                if (length and 0x80 != 0) {
                    val bytes = length and 0x7f
                    require(bytes in 1..4) { "length form $bytes" }
                    length = 0
                    repeat(bytes) {
                        require(position < limit) { "truncated long length" }
                        length = (length shl 8) or (data[position++].toInt() and 0xff)
                    }
                }
                // A four-byte length whose top bit is set becomes negative and is rejected here,
                // as is any length that reaches past limit.
                require(length >= 0 && position + length <= limit) { "length $length beyond data" }
                // Content starts right after the length bytes.
                return Der(first ushr 6, tag, data, position, position + length)
            }
        }
    }
}
