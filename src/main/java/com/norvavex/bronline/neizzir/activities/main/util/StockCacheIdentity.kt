/*
 * Computes a string that identifies the current state of a cache folder. `resolve` first collects
 * the names of the files directly inside the given folder and its `NEIZZIR` subfolder. If
 * `selectNewestCacheCommit` returns a value for those names, that value alone is the identity.
 * Otherwise it recursively records the size and modification second of every .bpc or .zip archive
 * under `mesh` and `textures` into a JSON inventory, and `signature` hashes that inventory with
 * SHA-256.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

data class StockCacheIdentity(
    val commit: String?,
    val inventory: JSONObject?
) {
    val signature: String
        get() {
            // A commit, when present, wins outright. With neither commit nor inventory,
            // `requireNotNull` throws `IllegalArgumentException`.
            commit?.let { return it }
            val inventory = requireNotNull(inventory)
            val digest = MessageDigest.getInstance("SHA-256")
            // Keys are sorted so the digest does not depend on `JSONObject` key order. Each entry
            // is hashed as one JSON line; for example, a 12-byte `mesh/a.zip` modified at second 5
            // contributes `["mesh/a.zip",12,5]` followed by a newline.
            inventory.keys().asSequence().sorted().forEach { path ->
                val item = inventory.getJSONArray(path)
                JSONArray().put(path).put(item.getLong(0)).put(item.getLong(1))
                    .toString()
                    .plus("\n")
                    .toByteArray()
                    .also(digest::update)
            }
            // Each byte is masked to 0..255 before formatting, so negative bytes still yield two
            // lowercase hex digits, giving 64 hex characters after the prefix.
            return "local-v1:" + digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        }

    companion object {
        fun resolve(files: File): StockCacheIdentity {
            val names = listOf(files, File(files, "NEIZZIR"))
                .flatMap { (it.listFiles() ?: emptyArray()).filter(File::isFile).map(File::getName) }
            selectNewestCacheCommit(names)?.let { return StockCacheIdentity(it, null) }
            val inventory = JSONObject()
            listOf("mesh", "textures").forEach { name ->
                val root = File(files.canonicalFile, name)
                if (root.isDirectory) {
                    // `canonicalFile` resolves symbolic links, so a root that is a link has a
                    // canonical path different from its absolute one and is rejected. The parent
                    // comes from `files.canonicalFile`, so links above the root do not trigger
                    // this.
                    require(root.canonicalFile == root.absoluteFile) { "Ссылка вместо папки кэша" }
                    scan(inventory, root, name, 0)
                }
            }
            return StockCacheIdentity(null, inventory)
        }

        private fun scan(inventory: JSONObject, directory: File, prefix: String, depth: Int) {
            // Depth 0 is `mesh` or `textures` itself, so folders at most 16 levels below it are
            // accepted.
            require(depth <= 16) { "Слишком глубокая папка кэша" }
            val children = directory.listFiles() ?: throw IOException("Не читается папка кэша: $prefix")
            children.forEach { item ->
                require(item.canonicalFile == item.absoluteFile) { "Ссылка вместо ресурса кэша" }
                val path = "$prefix/${item.name}"
                if (item.isDirectory) {
                    scan(inventory, item, path, depth + 1)
                } else if (item.isFile && (item.extension.equals("bpc", true) || item.extension.equals("zip", true))) {
                    // The check runs before each insert, so at most 4096 archives are recorded.
                    // Paths are unique, so no entry is overwritten.
                    require(inventory.length() < 4096) { "Слишком много архивов кэша" }
                    // `lastModified` is in milliseconds and is truncated to whole seconds.
                    inventory.put(path, JSONArray().put(item.length()).put(item.lastModified() / 1000))
                }
            }
        }
    }
}
