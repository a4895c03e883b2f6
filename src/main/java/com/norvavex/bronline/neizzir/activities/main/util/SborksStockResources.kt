/*
 * Builds and checks a hashed copy of stock game resources in a config directory next to the app's
 * external files directory. prepare first tries to reuse the generation named by an existing
 * manifest. It does so when the source identity matches and every listed file still passes
 * Stock.file. Otherwise it stages the raw archives, extracted loose entries and a rewritten
 * texture list in .prepare, hashes them, and renames the stage to a directory named by a SHA-256
 * digest. Stock.file shares the process-wide verified map across all Stock instances. child keeps
 * relative paths inside a root, and write and copy replace targets through a synced temporary
 * file.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.util.Log
import com.norvavex.bronline.R
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.SyncFailedException
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prepares the stock base shipped in the APK resources.
 *
 * The stock files are hashed into an immutable generation directory and
 * verified again against the manifest whenever they are requested.
 */
object SborksStockResources {
    /**
     * Written into the manifest as client_build_id; nothing here reads it back.
     */
    const val BUILD_ID = ""

    private val xorKey = "".toByteArray(Charsets.US_ASCII)
    /**
     * Maps canonical path plus expected hash to the (lastModified, length) pair seen when that
     * file last hashed correctly; cleared wholesale once it holds more than 4,096 entries.
     */
    private val verified = LinkedHashMap<String, Pair<Long, Long>>()

    /**
     * The manifest's files object maps lowercase names to path, size and sha256, with paths
     * relative to directory.
     */
    data class Stock(val directory: File, val manifest: JSONObject) {
        val signature: String get() = manifest.getString("generation")

        fun file(relative: String): File? {
            // Lookup is case-insensitive because record stores lowercased keys; a name that is not
            // listed yields null rather than an exception.
            val entry = manifest.getJSONObject("files").optJSONObject(relative.lowercase(Locale.ROOT)) ?: return null
            val file = child(directory, entry.getString("path"))
            // A size mismatch or missing file fails here before any bytes are read.
            require(file.isFile && file.length() == entry.getLong("size")) { "Утрачен чистый ресурс: $relative" }
            val key = file.canonicalPath + ":" + entry.getString("sha256")
            val stamp = file.lastModified() to file.length()
            // A file is re-hashed only when its stamp differs from the one stored after its last
            // good check, for example after a write that changed its modification time.
            if (verified[key] != stamp) {
                require(hash(file) == entry.getString("sha256")) { "Изменён чистый ресурс: $relative" }
                if (verified.size > 4_096) verified.clear()
                verified[key] = stamp
            }
            return file
        }
    }

    @Throws(FileNotFoundException::class, SyncFailedException::class, ZipException::class)
    fun prepare(context: Context): Stock {
        // getExternalFilesDir returns null when shared storage is unavailable, which stops
        // preparation.
        val source = context.getExternalFilesDir(null) ?: throw IOException("Папка игры недоступна")
        // The stock root lives under the parent of the files directory, not inside it.
        val root = File(source.parentFile, "config/sborks-resources/stock")
        require(root.isDirectory || root.mkdirs())
        // The cache identity feeds the source identity and the manifest's cache fields; a null
        // commit only logs and does not stop preparation.
        val cache = StockCacheIdentity.resolve(source)
        if (cache.commit == null) {
            Log.w(TAG, "Cache marker missing; using archive inventory, cache validation still required")
        }
        // The identity joins the package's last update time with the cache signature, so an app
        // update or a new cache signature forces a rebuild.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        val identity = info.lastUpdateTime.toString() + ":" + cache.signature + ""

        // A manifest that cannot be read or parsed is dropped by runCatching, leading to a full
        // rebuild.
        File(root, "manifest.json").takeIf { it.isFile }?.runCatching { JSONObject(readText()) }?.getOrNull()?.let { prior ->
            if (prior.optString("source_identity") == identity) {
                val generation = prior.getString("generation")
                // The generation must be a 64-character lowercase hex name, so the manifest cannot
                // name an arbitrary directory.
                require(generation.matches(Regex("[0-9a-f]{64}")))
                val stock = Stock(child(root, generation), prior)
                val files = prior.getJSONObject("files").keys()
                // A stock file deleted or altered since is prepared anew, in place of its damaged generation.
                if (runCatching { while (files.hasNext()) stock.file(files.next()) }.isSuccess) return stock
                // With the damaged directory gone, a rebuild that produces the same digest takes
                // the rename path instead of comparing against broken files.
                stock.directory.deleteRecursively()
            }
        }

        // A leftover staging directory is reused; on success it becomes the generation directory
        // by rename.
        val building = File(root, ".prepare")
        require(building.isDirectory || building.mkdirs())
        val rawCommon = File(building, "common.bpc")
        val rawGeneric = File(building, "audio/samples/GENERIC.bpc")
        // Both archives are copied byte for byte, without decoding, and recorded with their
        // hashes.
        rawArchive(context, R.raw.common, rawCommon)
        rawArchive(context, R.raw.generic, rawGeneric)

        val entries = JSONObject()
        fun record(name: String, file: File) {
            // Paths are relative to the staging directory so they stay valid after it is renamed.
            entries.put(name.lowercase(Locale.ROOT), JSONObject().put("path", file.relativeTo(building).invariantSeparatorsPath).put("size", file.length()).put("sha256", hash(file)))
        }
        record("common.bpc", rawCommon)
        record("audio/samples/GENERIC.bpc", rawGeneric)

        // This decoded copy of common is only read for its entries and is deleted before the
        // generation is named.
        val loose = File(building, "common-decoded.zip")
        rawArchive(context, R.raw.common, loose, xor = true)

        val models = JSONArray()
        ZipFile(loose).use { archive ->
            val configHeader = archive.fileHeaders.firstOrNull { it.fileName.replace('\\', '/').equals("data/config.dat", true) }
                ?: throw IOException("Нет штатного data/config.dat")
            // config.dat must be between 1 byte and 2 MiB before it is read into memory.
            require(configHeader.uncompressedSize in 1..2_097_152)
            val config = archive.getInputStream(configHeader).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val seenModels = LinkedHashSet<String>()
            config.lines().forEach { line ->
                val parts = line.substringBefore('#').trim().split(Regex("\\s+"), limit = 2)
                if (parts.size != 2 || !parts[0].equals("CDIMAGE", true)) return@forEach
                // Backslashes become slashes and runs of slashes collapse to one.
                val clean = parts[1].trim().replace('\\', '/').replace(Regex("/+"), "/")
                if (!clean.startsWith("mesh/", true)) return@forEach
                val normalized = clean.lowercase(Locale.ROOT)
                // Duplicates are found case-insensitively; the first spelling wins.
                if (!seenModels.add(normalized)) return@forEach
                // Models resolve against the game files directory, not the staging tree.
                var model = source
                for (part in clean.split('/')) {
                    require(part.isNotBlank() && part != "." && part != "..")
                    // Prefer the exact name, otherwise match the component case-insensitively.
                    model = File(model, part).takeIf { it.exists() }
                        ?: model.listFiles()?.firstOrNull { it.name.equals(part, true) }
                        ?: File(model, part)
                }
                // Missing or empty models are skipped; existing ones must resolve inside the
                // source directory, and only their path and size are recorded.
                if (model.isFile && model.length() > 0L) {
                    require(model.canonicalPath.startsWith(source.canonicalPath + File.separator))
                    models.put(JSONObject().put("archive", model.relativeTo(source).invariantSeparatorsPath).put("size", model.length()))
                }
            }
            // Each entry must declare between 1 byte and 128 MiB, and their running total may not
            // exceed 512 MiB.
            var looseTotal = 0L
            archive.fileHeaders.forEach { header ->
                val normalized = header.fileName.replace('\\', '/').lowercase(Locale.ROOT)
                // Only entries accepted by sborksCleanRuntimeEntry are extracted; directories are
                // skipped.
                if (header.isDirectory || !sborksCleanRuntimeEntry(normalized)) return@forEach
                require(header.uncompressedSize in 1..(128L shl 20)) { "Неверный штатный ресурс: $normalized" }
                looseTotal += header.uncompressedSize
                require(looseTotal <= 512L shl 20)
                // child rejects names with colons or empty, "." or ".." segments, keeping
                // extraction under the staging directory.
                val destination = child(building, "loose/$normalized")
                if (destination.parentFile?.isDirectory != true) require(destination.parentFile?.mkdirs() == true)
                archive.getInputStream(header).use { input ->
                    FileOutputStream(destination).use { output ->
                        val buffer = ByteArray(65_536)
                        var written = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // The byte count is checked against the header during the copy, so a
                            // longer stream fails before extra bytes are written and a shorter one
                            // fails after the loop.
                            require(written <= header.uncompressedSize)
                            output.write(buffer, 0, count)
                        }
                        require(written == header.uncompressedSize)
                        // The data is synced before it is hashed by record and later renamed.
                        output.fd.sync()
                    }
                }
                record(normalized, destination)
            }
        }
        // The decoded archive must be gone before the stage is renamed, or it would end up in the
        // generation without a manifest entry.
        require(loose.delete()) { "Не удалось убрать временный архив" }

        val texture = context.resources.openRawResource(R.raw.texdb).bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Only TEXDB lines naming textures/ entries are kept, after slash conversion, with exact
        // duplicates removed.
        val names = texture.lineSequence().map { it.trim() }
            .filter { it.startsWith("TEXDB ", true) }
            .map { it.substringAfter(' ').trim().replace('\\', '/') }
            .filter { it.startsWith("textures/", true) }
            .distinct().toList()
        require(names.isNotEmpty()) { "Пустой список штатных текстур" }
        val textures = JSONArray()
        for (name in names) {
            // The first non-empty match between the plain name and its .astc.zip variant is used;
            // a texture found in neither is left out of the inventory but still written to
            // texdb.dat.
            val file = listOf(name + "", "$name.astc.zip").map { child(source, it) }.firstOrNull { it.isFile && it.length() > 0L } ?: continue
            textures.put(JSONObject().put("name", name.lowercase(Locale.ROOT)).put("archive", file.relativeTo(source).invariantSeparatorsPath).put("size", file.length()))
        }
        val texdb = File(building, "data/texdb.dat")
        write(texdb, names.joinToString("\n", postfix = "\n") { "TEXDB $it" })
        record("data/texdb.dat", texdb)

        // The generation digests the identity and the string forms of entries, textures and
        // models, so the same inputs give the same directory name.
        val generation = MessageDigest.getInstance("SHA-256").digest((identity + entries + textures + models).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
        val destination = child(root, generation)
        // If that generation already exists, the stage is not renamed; each existing file is
        // re-hashed against the fresh entries instead.
        if (!destination.exists()) {
            require(building.renameTo(destination)) { "Не удалось подготовить чистую базу" }
        } else {
            val files = entries.keys()
            while (files.hasNext()) {
                val entry = entries.getJSONObject(files.next())
                val file = child(destination, entry.getString("path"))
                require(file.isFile && hash(file) == entry.getString("sha256")) { "Повреждена подготовленная база" }
            }
        }
        // The manifest is written only after the generation directory is in place, so a failure
        // earlier leaves the previous manifest pointing at its own generation.
        val manifest = JSONObject().put("version", 1).put("kind", "stock").put("client_build_id", BUILD_ID).put("cache_commit", cache.commit.orEmpty()).put("source_identity", identity).put("generation", generation).put("files", entries).put("textures", textures).put("models", models)
        cache.inventory?.let { manifest.put("cache_identity", "inventory-v1").put("cache_inventory", it) }
        write(File(root, "manifest.json"), manifest.toString(2))
        return Stock(destination, manifest)
    }

    /**
     * Reads the first four bytes through mark and reset to check for the PK ZIP signature without
     * consuming them.
     */
    private fun rawArchive(context: Context, resource: Int, target: File, xor: Boolean = false) {
        if (target.parentFile?.isDirectory != true) require(target.parentFile?.mkdirs() == true)
        context.resources.openRawResource(resource).buffered().use { input ->
            input.mark(4)
            val header = ByteArray(4)
            require(input.read(header) == 4)
            input.reset()
            // Resources without a ZIP signature are stored XOR-encoded.
            val encoded = header[0] != 'P'.code.toByte() || header[1] != 'K'.code.toByte()
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(65_536)
                var offset = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Decoding applies only when it is requested and the signature is absent; the
                    // key index follows the absolute stream offset, so it stays aligned across 64
                    // KiB buffers.
                    if (encoded && xor) for (i in 0 until count) buffer[i] = (buffer[i].toInt() xor xorKey[((offset + i) % xorKey.size).toInt()].toInt()).toByte()
                    output.write(buffer, 0, count)
                    offset += count
                }
                output.fd.sync()
            }
        }
        // Only decoded copies are checked as ZIP files here.
        if (xor) ZipFile(target).use { require(it.isValidZipFile) { "Повреждён исходный ресурс ${target.name}" } }
    }

    /**
     * Expects lowercase, slash-separated names: .ani under anim/, .ttf or .otf under fonts/, and
     * four fixed data files.
     */
    private fun sborksCleanRuntimeEntry(name: String): Boolean =
        name.startsWith("anim/") && name.endsWith(".ani") ||
            name.startsWith("fonts/") && (name.endsWith(".ttf") || name.endsWith(".otf")) ||
            name in setOf("data/timecyc.json", "data/colorcyc.dat", "data/colorcycle.dat", "data/particle.cfg")

    @Throws(IOException::class)
    fun child(root: File, relative: String): File {
        // Rejects blank paths, backslashes, colons, and empty, "." or ".." segments before
        // touching the filesystem.
        require(relative.isNotBlank() && '\\' !in relative && ':' !in relative && relative.split('/').all { it.isNotBlank() && it != "." && it != ".." })
        // Canonicalisation resolves symlinks, so a link leading out of root fails the prefix
        // check, and so does root itself, since a separator must follow.
        return File(root, relative).canonicalFile.also { result -> require(result.path.startsWith(root.canonicalPath + File.separator)) { "Путь выходит за каталог базы" } }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and returns lowercase hex, the format
     * stored in manifests.
     */
    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    @Throws(IOException::class)
    fun write(target: File, text: String) {
        if (target.parentFile?.isDirectory != true) require(target.parentFile?.mkdirs() == true)
        // The temp file sits in the target's directory so that renameTo stays on one filesystem;
        // after a successful rename the final delete finds nothing to remove.
        val temp = File.createTempFile(".stock-", ".tmp", target.parentFile)
        try {
            temp.outputStream().use { output -> output.write(text.toByteArray(Charsets.UTF_8)); output.fd.sync() }
            require(temp.renameTo(target)) { "Не удалось сохранить ${target.name}" }
        } finally { temp.delete() }
    }

    @Throws(IOException::class)
    fun copy(source: File, target: File) {
        // Empty sources are refused, and the copy must match the source length before it replaces
        // the target.
        require(source.isFile && source.length() > 0L) { "Нет исходного файла: ${source.name}" }
        if (target.parentFile?.isDirectory != true) require(target.parentFile?.mkdirs() == true)
        val temp = File.createTempFile(".stock-", ".tmp", target.parentFile)
        try {
            source.inputStream().use { input -> temp.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
            require(temp.length() == source.length()) { "Неполная копия: ${source.name}" }
            require(temp.renameTo(target)) { "Не удалось заменить ${target.name}" }
        } finally { temp.delete() }
    }

    private const val TAG = "SborksStockResources"
}
