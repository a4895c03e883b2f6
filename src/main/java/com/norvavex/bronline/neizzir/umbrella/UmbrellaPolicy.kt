/*
 * Decides whether a saved server answer can be reused, reads the published build catalog from
 * JSON, picks the entry for a launcher and game version, and checks a downloaded library against
 * that entry's size and SHA-256. Callers parse with parseCatalog, pick with choose, then test the
 * file with verified, which hashes it through sha256.
 */
package com.norvavex.bronline.neizzir.umbrella

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Rules of the Umbrella module: how long a server answer stays usable, the catalog of published
 * builds, the build for this launcher and game version, and the file check.
 */
object UmbrellaPolicy {
    /** An access answer or a catalog is reused for at most one day. */
    private const val FRESH_MS = 86_400_000L
    /**
     * A SHA-256 digest written as hex is exactly 64 characters.
     */
    private val HEX_64 = Regex("^[0-9a-fA-F]{64}$")

    /** False for a time never saved (0) or one in the future, so a changed clock forces a new check. */
    fun fresh(savedAt: Long, now: Long): Boolean = savedAt in 1..now && now - savedAt < FRESH_MS

    /** `{"builds":[{launcherVersion, gameVersion, library, size, sha256, images}]}`; throws on anything else. */
    fun parseCatalog(bytes: ByteArray): List<UmbrellaBuild> {
        // Any missing key or wrong type throws JSONException; images is the only optional field
        // and becomes an empty list when it is absent.
        val builds = JSONObject(String(bytes, Charsets.UTF_8)).getJSONArray("builds")
        return (0 until builds.length()).map { i ->
            val item = builds.getJSONObject(i)
            val images = item.optJSONArray("images")
            UmbrellaBuild(
                launcherVersion = item.getString("launcherVersion"),
                gameVersion = item.getString("gameVersion"),
                library = item.getString("library"),
                size = item.getLong("size"),
                sha256 = item.getString("sha256").lowercase(),
                images = (0 until (images?.length() ?: 0)).map { images!!.getString(it) },
            ).also {
                // The digest is lowercased first, so upper-case hex passes. A blank library, a
                // size of zero or less, or a digest of another length throws
                // IllegalArgumentException and fails the whole catalog.
                require(it.library.isNotBlank() && it.size > 0 && HEX_64.matches(it.sha256)) { "Неверная запись каталога Umbrella" }
            }
        }
    }

    /**
     * Both versions must match exactly. With duplicate entries the first one wins, and no match
     * throws.
     */
    fun choose(catalog: List<UmbrellaBuild>, launcherVersion: String, gameVersion: String): UmbrellaBuild =
        catalog.firstOrNull { it.launcherVersion == launcherVersion && it.gameVersion == gameVersion }
            ?: throw IllegalStateException("Umbrella для этой версии ещё не опубликована")

    /**
     * The size check runs first, so a file of the wrong length is never hashed.
     */
    fun verified(file: File, build: UmbrellaBuild): Boolean =
        file.isFile && file.length() == build.size && sha256(file).equals(build.sha256, ignoreCase = true)

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // read returns -1 only at the end of the stream. Only the bytes actually read go
                // into the digest, since the last chunk is usually shorter than 64 KiB.
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x turns each byte, negative ones included, into two lowercase hex digits (for example
        // -1 becomes ff), giving 64 characters for the 32-byte digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
