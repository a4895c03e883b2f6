package com.norvavex.bronline.neizzir.umbrella

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The rules Umbrella's download rests on: how long a cached answer may stand in for the server,
 * the catalog's shape, which build fits this launcher and game, and the file check.
 */
object UmbrellaPolicy {
    /** A cached access answer or catalog is used for at most a day. */
    private const val FRESH_MS = 86_400_000L

    fun fresh(savedAt: Long, now: Long): Boolean = savedAt > 0 && now >= savedAt && now - savedAt <= FRESH_MS

    /**
     * The catalog is `{"builds":[{"launcher_version", "game_version", "library", "size", "sha256",
     * "images":[...]}]}`; anything else throws.
     */
    fun parseCatalog(bytes: ByteArray): List<UmbrellaBuild> {
        val builds = JSONObject(String(bytes, Charsets.UTF_8)).getJSONArray("builds")
        return (0 until builds.length()).map { i ->
            val build = builds.getJSONObject(i)
            val images = build.optJSONArray("images")
            UmbrellaBuild(
                launcherVersion = build.getString("launcher_version"),
                gameVersion = build.getString("game_version"),
                library = build.getString("library"),
                size = build.getLong("size").also { require(it > 0) { "Bad size" } },
                sha256 = build.getString("sha256").lowercase().also { require(it.matches(Regex("[0-9a-f]{64}"))) { "Bad sha256" } },
                images = images?.let { list -> (0 until list.length()).map(list::getString) } ?: emptyList(),
            )
        }
    }

    fun choose(catalog: List<UmbrellaBuild>, launcherVersion: String, gameVersion: String): UmbrellaBuild =
        catalog.firstOrNull { it.launcherVersion == launcherVersion && it.gameVersion == gameVersion }
            ?: throw IllegalStateException("Umbrella для этой версии лаунчера и игры ещё не вышла")

    fun verified(file: File, build: UmbrellaBuild): Boolean =
        file.isFile && file.length() == build.size && sha256(file) == build.sha256.lowercase()

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
