/*
 * Keeps a local weapon.dat under Custom/weapon in step with a stock copy fetched from the KOLSON
 * endpoint group, and reapplies the user's per-weapon edits, which are stored as a separate JSON
 * overrides file. On each load, loadWeaponRows compares the SHA-1 of the local file with the entry
 * in checksums.json. On a match it parses the local file; otherwise it downloads the stock file
 * again, applies the overrides and rewrites the local file. saveWeaponRows writes both the dat
 * file and the overrides, while resetToStock writes the stock file and drops the overrides. When
 * they complete, all three suspend entry points copy the local file into the app's external data
 * directory.
 */
package com.norvavex.bronline.neizzir.fragments.weapon

import android.content.Context
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own, so every file location is worked out again from the Context on each
 * call.
 */
object WeaponDatRepository {

    /**
     * Compared exactly, case included, against the "path" value of each checksum entry.
     */
    private const val WEAPON_PATH_IN_CHECKSUMS = "weapon/weapon.dat"

    /**
     * The mkdirs result is ignored, so if the directory cannot be created the failure only shows
     * later, as an exception from the write.
     */
    private fun getWeaponDir(context: Context): File {
        return File(FileUtils.externalFilesParent(context), "Custom/weapon").apply {
            if (!exists()) mkdirs()
        }
    }

    private fun getLocalWeaponFile(context: Context): File {
        return File(getWeaponDir(context), "weapon.dat")
    }

    private fun getOverridesFile(context: Context): File {
        return File(getWeaponDir(context), "weapon_overrides.json")
    }

    /**
     * Возвращает путь external files dir/data/weapon.dat.
     * null если external storage unavailable.
     */
    private fun getExternalWeaponFile(context: Context): File? {
        // getExternalFilesDir returns null when shared storage is not available, and that null is
        // passed on to the caller.
        val extDir = context.getExternalFilesDir("data") ?: return null
        if (!extDir.exists()) extDir.mkdirs()
        return File(extDir, "weapon.dat")
    }

    /**
     * Копирует local weapon.dat в external files dir/data/weapon.dat.
     * Если external storage unavailable — silently skip (нет exception).
     * Если local нет — silently skip (ничего не пишет в external).
     */
    internal fun syncWeaponToExternalData(context: Context) {
        // Every exception is swallowed here, so callers never learn whether the external copy is
        // current.
        try {
            val localFile = getLocalWeaponFile(context)
            if (!localFile.exists()) return
            val externalFile = getExternalWeaponFile(context) ?: return
            // The output stream truncates the existing external file, so the copy replaces it
            // completely.
            localFile.inputStream().use { input ->
                externalFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (_: Exception) {
            // ошибки копирования молча пропускаются
        }
    }

    /**
     * If the remote checksum is unavailable, the local file is used as it is, or the stock file is
     * downloaded when no local file exists. If the checksum is available, the local file is kept
     * only when its hash matches. If the file has to be downloaded and the download fails with no
     * local fallback, the IOException reaches the caller and nothing is written.
     */
    suspend fun loadWeaponRows(context: Context): List<WeaponRow> {
        val localFile = getLocalWeaponFile(context)
        return withContext(Dispatchers.IO) {
            // Any failure, network or parsing, is treated the same as a missing checksum and leads
            // to the offline branch.
            val remoteChecksum = try {
                fetchWeaponChecksum()
            } catch (_: Exception) {
                null
            }

            val rows = if (remoteChecksum != null) {
                if (!localFile.exists()) {
                    val text = downloadStockWeaponDat()
                    var parsed = parseWeaponDat(text)
                    val overrides = loadOverrides(context)
                    if (overrides.isNotEmpty()) parsed = applyOverrides(parsed, overrides)
                    localFile.parentFile?.mkdirs()
                    localFile.writeText(serializeWeaponDat(parsed))
                    parsed
                } else {
                    // If hashing fails, the result is null, which counts as a mismatch and so
                    // forces a download.
                    val localSha1 = try {
                        sha1OfFile(localFile)
                    } catch (_: Exception) {
                        null
                    }
                    // A file rewritten with overrides that differ from stock no longer hashes to
                    // the stock SHA-1. Each later load therefore downloads again and reapplies the
                    // overrides; only an unedited copy takes this branch.
                    if (localSha1 != null && localSha1.equals(remoteChecksum.sha1, ignoreCase = true)) {
                        // SHA1 совпадает — используем локальный файл как есть
                        parseWeaponDat(localFile.readText())
                    } else {
                        // If the download fails, the current local text is parsed again.
                        // Reapplying overrides to it is harmless because they set absolute values
                        // rather than adjustments.
                        val stockText = try {
                            downloadStockWeaponDat()
                        } catch (_: Exception) {
                            localFile.readText()
                        }
                        var parsed = parseWeaponDat(stockText)
                        val overrides = loadOverrides(context)
                        if (overrides.isNotEmpty()) parsed = applyOverrides(parsed, overrides)
                        localFile.parentFile?.mkdirs()
                        localFile.writeText(serializeWeaponDat(parsed))
                        parsed
                    }
                }
            } else {
                // checksums недоступен — используем локальный файл если есть
                if (localFile.exists()) {
                    // The saved overrides are not applied here; the file is trusted to already
                    // contain them from its last write.
                    parseWeaponDat(localFile.readText())
                } else {
                    // The stock text is written raw, without overrides, because there is no
                    // checksum to confirm it.
                    val text = downloadStockWeaponDat()
                    localFile.parentFile?.mkdirs()
                    localFile.writeText(text)
                    parseWeaponDat(text)
                }
            }

            // синхронизация в external files dir/data/weapon.dat
            syncWeaponToExternalData(context)
            rows
        }
    }

    /**
     * If the download throws, the method exits before anything is written, so both the local file
     * and the overrides are left as they were.
     */
    suspend fun resetToStock(context: Context): List<WeaponRow> {
        val localFile = getLocalWeaponFile(context)
        val overridesFile = getOverridesFile(context)
        return withContext(Dispatchers.IO) {
            val text = downloadStockWeaponDat()
            localFile.parentFile?.mkdirs()
            localFile.writeText(text)
            // Deleting the overrides stops a later loadWeaponRows call from putting the discarded
            // edits back onto the stock data.
            if (overridesFile.exists()) overridesFile.delete()
            val rows = parseWeaponDat(text)
            // синхронизация в external files dir/data/weapon.dat
            syncWeaponToExternalData(context)
            rows
        }
    }

    /**
     * The text is serialized on the caller's dispatcher, and only the file I/O runs on
     * Dispatchers.IO.
     */
    suspend fun saveWeaponRows(context: Context, rows: List<WeaponRow>) {
        val localFile = getLocalWeaponFile(context)
        val text = serializeWeaponDat(rows)
        withContext(Dispatchers.IO) {
            localFile.parentFile?.mkdirs()
            localFile.writeText(text)
            // Overrides are taken from the same rows, so the next checksum-driven reload rebuilds
            // these edits on top of a fresh stock file.
            saveOverrides(context, rows)
            // синхронизация в external files dir/data/weapon.dat
            syncWeaponToExternalData(context)
        }
    }

    /**
     * The validator rejects an empty body. Any result that is not a Success becomes an
     * IOException, which the callers either propagate or catch.
     */
    private suspend fun downloadStockWeaponDat(): String {
        val result = NetworkRuntime.router.getBytes(
            group = EndpointGroup.KOLSON,
            path = "/Custom/weapon/weapon.dat",
            validator = { it.isNotEmpty() }
        )
        val bytes = (result as? NetworkResult.Success<*>)?.value as ByteArray?
            ?: throw IOException("Не удалось скачать weapon.dat с обоих адресов")
        return String(bytes, Charsets.UTF_8)
    }

    private data class OverrideValues(
        val ammoClip: Int,
        val targetRange: Float,
        val weaponRange: Float,
        val accuracy: Float,
        val moveSpeed: Float,
    )

    /**
     * size is null when the entry has no size or a negative one. The loading code compares only
     * sha1.
     */
    internal data class WeaponChecksum(val sha1: String, val size: Long?)

    /**
     * The validator runs parseChecksums, so a response counts as a success only if it contains a
     * usable weapon entry. The text is then parsed a second time to build the returned value.
     */
    internal suspend fun fetchWeaponChecksum(): WeaponChecksum? {
        val result = NetworkRuntime.router.getBytes(
            group = EndpointGroup.KOLSON,
            path = "/Custom/checksums.json",
            validator = { bytes ->
                parseChecksums(String(bytes, Charsets.UTF_8)) != null
            }
        )
        val success = result as? NetworkResult.Success<*> ?: return null
        return parseChecksums(String(success.value as ByteArray, Charsets.UTF_8))
    }

    /**
     * The first entry whose path matches and whose sha1 is non-empty wins. A matching entry with
     * an empty sha1 is skipped and the search continues. Elements that are not objects are
     * ignored.
     */
    private fun parseChecksumsFromArray(array: JSONArray): WeaponChecksum? {
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            if (obj.optString("path", "") == WEAPON_PATH_IN_CHECKSUMS) {
                val sha1 = obj.optString("sha1", "")
                val size = obj.optLong("size", -1L).takeIf { it >= 0L }
                if (sha1.isNotEmpty()) return WeaponChecksum(sha1 = sha1, size = size)
            }
        }
        return null
    }

    /**
     * Three shapes are accepted: a bare array of entries, an object whose "files" field holds that
     * array, or a single entry object. For example,
     * [{"path":"weapon/weapon.dat","sha1":"abc","size":10}] gives WeaponChecksum("abc", 10). If
     * the text is a valid array with no weapon entry, the result is null and no object shapes are
     * tried.
     */
    internal fun parseChecksums(text: String): WeaponChecksum? {
        // Вариант 1: массив объектов напрямую — результат нужного объекта или null
        try {
            val arr = JSONArray(text)
            return parseChecksumsFromArray(arr)
        } catch (_: JSONException) {
            // не массив, попробуем объект
        }

        // Вариант 2: объект с полем files или напрямую path
        return try {
            val obj = JSONObject(text)
            // When "files" is present but is not an array, the result is null; the single-entry
            // form is not tried.
            if (obj.has("files")) {
                val filesArr = obj.optJSONArray("files") ?: return null
                return parseChecksumsFromArray(filesArr)
            }

            // Вариант 3: объект с полем path == WEAPON_PATH_IN_CHECKSUMS
            if (obj.has("path") && obj.optString("path", "") == WEAPON_PATH_IN_CHECKSUMS) {
                val sha1 = obj.optString("sha1", "")
                val size = obj.optLong("size", -1L).takeIf { it >= 0L }
                if (sha1.isNotEmpty()) return WeaponChecksum(sha1 = sha1, size = size)
            }
            null
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Reads the file in 8 KiB chunks, so memory use does not grow with file size. Returns 40
     * lowercase hex characters, two per digest byte.
     */
    internal fun sha1OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { stream ->
            val buffer = ByteArray(8 * 1024)
            var read: Int
            while (stream.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Only the first GunLine for each name is recorded, and lines with an empty name are skipped.
     * The whole file is rewritten, so weapons no longer present drop out. Float values are widened
     * to double; 0.1f, for instance, is stored as 0.10000000149011612.
     */
    private fun saveOverrides(context: Context, rows: List<WeaponRow>) {
        val seen = mutableMapOf<String, OverrideValues>()
        rows.filterIsInstance<WeaponRow.GunLine>()
            .filter { it.name.isNotEmpty() }
            .forEach { row ->
                if (!seen.containsKey(row.name)) {
                    seen[row.name] = OverrideValues(
                        ammoClip = row.ammoClip,
                        targetRange = row.targetRange,
                        weaponRange = row.weaponRange,
                        accuracy = row.accuracy,
                        moveSpeed = row.moveSpeed,
                    )
                }
            }
        val json = JSONObject()
        val weaponsObj = JSONObject()
        seen.forEach { (name, values) ->
            weaponsObj.put(name, JSONObject().apply {
                put("ammoClip", values.ammoClip)
                put("targetRange", values.targetRange.toDouble())
                put("weaponRange", values.weaponRange.toDouble())
                put("accuracy", values.accuracy.toDouble())
                put("moveSpeed", values.moveSpeed.toDouble())
            })
        }
        json.put("weapons", weaponsObj)
        val file = getOverridesFile(context)
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }

    /**
     * An entry is kept only when all five fields are present and numeric; Int.MIN_VALUE and NaN
     * serve as markers for missing values. An unreadable file gives an empty map, so no overrides
     * are applied.
     */
    private fun loadOverrides(context: Context): Map<String, OverrideValues> {
        val file = getOverridesFile(context)
        if (!file.exists()) return emptyMap()
        return try {
            val json = JSONObject(file.readText())
            val weaponsObj = json.optJSONObject("weapons") ?: return emptyMap()
            val result = mutableMapOf<String, OverrideValues>()
            weaponsObj.keys().forEach { name ->
                val obj = weaponsObj.optJSONObject(name) ?: return@forEach
                val ammoClip = obj.optInt("ammoClip", Int.MIN_VALUE)
                val targetRange = obj.optDouble("targetRange", Double.NaN).toFloat()
                val weaponRange = obj.optDouble("weaponRange", Double.NaN).toFloat()
                val accuracy = obj.optDouble("accuracy", Double.NaN).toFloat()
                val moveSpeed = obj.optDouble("moveSpeed", Double.NaN).toFloat()
                if (ammoClip != Int.MIN_VALUE && !targetRange.isNaN() && !weaponRange.isNaN() && !accuracy.isNaN() && !moveSpeed.isNaN()) {
                    result[name] = OverrideValues(ammoClip, targetRange, weaponRange, accuracy, moveSpeed)
                }
            }
            result
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Changes the GunLine objects in place and returns the same list. Every row with a matching
     * name takes the values, so two "M4" lines both get the values that saving recorded from the
     * first one.
     */
    private fun applyOverrides(rows: List<WeaponRow>, overrides: Map<String, OverrideValues>): List<WeaponRow> {
        if (overrides.isEmpty()) return rows
        return rows.onEach { row ->
            if (row is WeaponRow.GunLine) {
                val values = overrides[row.name] ?: return@onEach
                row.ammoClip = values.ammoClip
                row.targetRange = values.targetRange
                row.weaponRange = values.weaponRange
                row.accuracy = values.accuracy
                row.moveSpeed = values.moveSpeed
            }
        }
    }

    /**
     * Every input line becomes exactly one row, blank lines included, so serializing the rows
     * keeps the line count. A GunLine needs a first token that is exactly "$": "$ M4 30" splits
     * into ["$","M4","30"], while "$M4 30" stays a PlainLine holding its raw text.
     */
    fun parseWeaponDat(text: String): List<WeaponRow> {
        val rows = mutableListOf<WeaponRow>()
        text.lineSequence().forEach { raw ->
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) {
                rows += WeaponRow.PlainLine(raw)
                return@forEach
            }

            if (!trimmed.startsWith("$")) {
                rows += WeaponRow.PlainLine(raw)
                return@forEach
            }

            // The trimmed text is non-empty at this point, so the split always yields at least one
            // token.
            val parts = trimmed.split(Regex("\\s+")).toMutableList()
            if (parts.isNotEmpty() && parts[0] == "$") {
                rows += WeaponRow.GunLine(parts)
            } else {
                rows += WeaponRow.PlainLine(raw)
            }
        }
        return rows
    }

    /**
     * Rows are joined with '\n' and nothing is added after the last row. Input ending in a newline
     * parses to a trailing empty PlainLine: "a\n" gives the rows "a" and "", which serialize back
     * to "a\n". CRLF line endings come out as '\n'.
     */
    fun serializeWeaponDat(rows: List<WeaponRow>): String {
        val builder = StringBuilder()
        rows.forEachIndexed { index, row ->
            when (row) {
                is WeaponRow.GunLine -> builder.append(row.asLine())
                is WeaponRow.PlainLine -> builder.append(row.text)
            }
            if (index != rows.lastIndex) builder.append('\n')
        }
        return builder.toString()
    }

    /**
     * Returns the gun rows themselves rather than copies, so editing them changes the rows that
     * were passed in.
     */
    fun extractGunLines(rows: List<WeaponRow>): List<WeaponRow.GunLine> {
        return rows.filterIsInstance<WeaponRow.GunLine>()
    }
}
