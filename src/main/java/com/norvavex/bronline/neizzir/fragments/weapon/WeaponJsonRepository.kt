/*
 * Keeps the weapon list in a local weapon.json cache under Custom/weapon and reconciles it with
 * the copy bundled as a raw resource, a server copy, and a side file of per-weapon overrides keyed
 * by uniqueName. loadWeapons is the main path: on the IO dispatcher it runs repairForLaunch to
 * migrate the cache and rebuild the overrides, then compares the cache's SHA-1 with the server's
 * checksums.json and either keeps the cache or downloads the server file and merges the overrides
 * back in. saveWeapons, resetToStock and applyImport write the cache directly. Each of
 * loadWeapons, saveWeapons and resetToStock ends by copying the cache to the external data folder.
 * The overrides file is what lets user edits survive a fresh download.
 */
package com.norvavex.bronline.neizzir.fragments.weapon

import android.content.Context
import android.util.Log
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; every file location is worked out again from the Context on each
 * call.
 */
object WeaponJsonRepository {
    private const val TAG = "WeaponJsonRepository"
    /**
     * Matched exactly against the "path" field of checksums.json entries.
     */
    private const val WEAPON_PATH_IN_CHECKSUMS = "weapon/weapon.json"

    /** Папка где лежат JSON-файлы оружия (weapon.json, weapon_overrides.json) */
    private fun getWeaponDir(context: Context): File {
        // mkdirs creates Custom and weapon together on first access, so the files below have a
        // parent folder to be written into.
        val filesDir = FileUtils.externalFilesParent(context)
        val customDir = File(filesDir, "Custom")
        val weaponDir = File(customDir, "weapon")
        if (!weaponDir.exists()) {
            weaponDir.mkdirs()
        }
        return weaponDir
    }

    /** Локальный кэш weapon.json */
    private fun getLocalWeaponFile(context: Context): File {
        return File(getWeaponDir(context), "weapon.json")
    }

    /** Содержимое локального weapon.json */
    fun readSavedWeaponJson(context: Context): ByteArray {
        // readBytes throws FileNotFoundException if the cache has not been written yet.
        return getLocalWeaponFile(context).readBytes()
    }

    /**
     * Проверяет файл для импорта: в нём должен быть список weapons и хотя бы одно оружие из
     * встроенного weapon.json (по uniqueName, без учёта порядка). Возвращает JSON, переведённый
     * на встроенную схему через [WeaponJsonCompatibility.migrate]. applyImport сохраняет
     * результат в локальный кэш.
     */
    fun prepareImport(context: Context, jsonText: String): WeaponImport {
        // The bundled list is the reference that decides whether an imported file is a weapon list
        // for this game at all.
        val bundled = context.resources.openRawResource(R.raw.weapon)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val bundledNames = uniqueNamesOf(bundled).toSet()
        // The byte-order mark is stripped so files saved by editors that prepend one still parse;
        // any parse failure, including a missing weapons array, becomes one user-facing
        // IllegalArgumentException.
        val imported = try {
            uniqueNamesOf(jsonText.removePrefix("\uFEFF"))
        } catch (e: Exception) {
            throw IllegalArgumentException("Это не weapon.json: в файле нет списка weapons")
        }

        // Counts distinct imported names that also exist in the bundled list, e.g. imported [ak,
        // ak, m4, foo] against bundled {ak, m4, …} gives {ak, m4, foo} and known = 2.
        val known = imported.toSet().count { it in bundledNames }
        require(known > 0) { "В файле нет оружия, которое есть в игре" }

        val migrated = WeaponJsonCompatibility.migrate(
            stockJson = bundled,
            candidateJson = jsonText.removePrefix("\uFEFF"),
        )
        // parseWeaponJson gives an empty list when any single entry fails Weapon.fromJson, so one
        // unreadable entry after migration rejects the whole import.
        require(parseWeaponJson(migrated).isNotEmpty()) {
            "Не удалось разобрать оружие из файла"
        }
        // matched and total let the caller report coverage, e.g. 2 of the bundled list's size.
        return WeaponImport(matched = known, total = bundledNames.size, json = migrated)
    }

    /**
     * Throws when the text is not an object or has no weapons array; non-object entries and empty
     * names are skipped, duplicates are kept.
     */
    private fun uniqueNamesOf(text: String): List<String> =
        JSONObject(text).getJSONArray("weapons").let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.optString("uniqueName")?.takeIf(String::isNotEmpty)
            }
        }

    /**
     * Goes through saveWeapons, so the cache receives the list re-serialized from Weapon objects
     * rather than the imported text, and the overrides are recomputed against the bundled list.
     */
    suspend fun applyImport(context: Context, import: WeaponImport) {
        saveWeapons(
            context = context,
            weapons = parseWeaponJson(import.json),
        )
    }

    /** JSON с готовым списком override-значений, применёнными поверх weapon.json. */
    private fun getOverridesFile(context: Context): File {
        return File(getWeaponDir(context), "weapon_overrides.json")
    }

    /** Копия weapon.json во внешнем хранилище: getExternalFilesDir/data/weapon.json. */
    private fun getExternalWeaponFile(context: Context): File? {
        // getExternalFilesDir returns null when shared storage is unavailable; then no copy is
        // made.
        val dir = context.getExternalFilesDir("data") ?: return null
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "weapon.json")
    }

    /** Копирует локальный weapon.json в external data/. */
    internal fun syncWeaponToExternalData(context: Context) {
        // A missing cache or folder makes this a silent no-op, and copy errors are swallowed, so a
        // failed mirror never fails the save that called it.
        try {
            val src = getLocalWeaponFile(context)
            if (!src.exists()) return
            val dst = getExternalWeaponFile(context) ?: return
            FileInputStream(src).use { input ->
                FileOutputStream(dst).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            // Ошибки копирования игнорируются
        }
    }

    /**
     * Подготовка weapon.json к запуску игры.
     *
     * Приводит weapon.json к встроенной схеме через [WeaponJsonCompatibility.migrate] и
     * обновляет weapon_overrides.json. Файл переписывается только если его нет или результат
     * миграции отличается от текущего содержимого; перед перезаписью один раз делается
     * резервная копия (.pre-repair.bak).
     */
    fun repairForLaunch(context: Context): RepairResult {
        val bundledJson = context.resources.openRawResource(R.raw.weapon)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val weaponFile = getLocalWeaponFile(context)
        val overridesFile = getOverridesFile(context)
        // A missing file is passed to migrate as null instead of being read.
        val candidateJson = if (weaponFile.exists()) weaponFile.readText() else null
        val overridesJson = if (overridesFile.exists()) overridesFile.readText() else null
        val migratedJson = WeaponJsonCompatibility.migrate(bundledJson, candidateJson, overridesJson)
        // The cache counts as repaired when it did not exist or when migration produced content
        // that jsonEquals reports as different.
        val repaired = candidateJson == null ||
            !WeaponJsonCompatibility.jsonEquals(candidateJson, migratedJson)
        // A backup is made only when there was an existing file to lose; backupOnce keeps the
        // first backup, so later repairs never overwrite the earliest pre-repair copy.
        val weaponBackup = if (candidateJson != null && repaired) {
            backupOnce(weaponFile, "weapon.json.pre-repair.bak")
        } else {
            null
        }
        if (repaired) {
            writeAtomically(weaponFile, migratedJson)
        }

        var overridesBackup: File? = null
        // With neither file present nothing is written here; otherwise the overrides are rebuilt
        // as the difference between the migrated list and the bundled one.
        if (candidateJson != null || overridesJson != null) {
            val safeOverrides = WeaponJsonCompatibility.extractOverrides(migratedJson, bundledJson)
            // The overrides file is rewritten only when it is missing or its content differs from
            // the rebuilt one.
            if (overridesJson == null || !WeaponJsonCompatibility.jsonEquals(overridesJson, safeOverrides)) {
                overridesBackup = overridesJson?.let {
                    backupOnce(overridesFile, "weapon_overrides.json.pre-repair.bak")
                }
                writeAtomically(overridesFile, safeOverrides)
            }
        }

        if (repaired) {
            Log.i(TAG, "weapon.json migrated to the bundled schema")
        }
        return RepairResult(
            repaired = repaired,
            localBackup = weaponBackup,
            overridesBackup = overridesBackup,
        )
    }

    /**
     * 0. Вызывает repairForLaunch.
     * 1. Качает checksums.json, достаёт SHA1 для weapon/weapon.json.
     * 2. Если checksums недоступны — использует локальный файл, а если его нет — качает
     *    стоковый weapon.json и сохраняет как есть.
     * 3. Если SHA1 совпадает с локальным — берёт локальный.
     * 4. Если SHA1 другой / локального нет — качает weapon.json, мерджит overrides и сохраняет.
     *    Если скачать не удалось при наличии локального — мерджит overrides в локальный.
     */
    suspend fun loadWeapons(context: Context): List<Weapon> {
    // Resolved before the dispatcher switch; the same File is used by every branch below.
    val weaponFile = getLocalWeaponFile(context)
    return withContext(Dispatchers.IO) {
        // Runs first so that the SHA-1 compared below is taken from the already migrated cache.
        repairForLaunch(context)
        // A network error and a checksums file without a weapon entry both give null, so both take
        // the fallback branch below.
        val checksum = try {
            fetchWeaponChecksum()
        } catch (_: Exception) {
            null
        }

        if (checksum == null) {
            if (weaponFile.exists()) {
                // With no checksum the cache is used as it is, without merging overrides.
                val weapons = parseWeaponJson(weaponFile.readText())
                syncWeaponToExternalData(context)
                return@withContext weapons
            }
            // Without a cache a download is the only source; its IOException propagates out of
            // loadWeapons.
            val stockJson = downloadStockWeaponJson()
            return@withContext writeStockJson(context, weaponFile, stockJson)
        }

        if (!weaponFile.exists()) {
            val stockJson = downloadStockWeaponJson()
            return@withContext applyOverridesAndSave(context, weaponFile, stockJson)
        }

        // A read error gives null, which is then handled like a mismatch.
        val localSha1 = try {
            sha1OfFile(weaponFile)
        } catch (_: Exception) {
            null
        }
        // Compared ignoring case because sha1OfFile emits lowercase hex while the server may send
        // uppercase, e.g. "ab12…" matches "AB12…".
        if (localSha1 != null && localSha1.equals(checksum.sha1, ignoreCase = true)) {
            val weapons = parseWeaponJson(weaponFile.readText())
            syncWeaponToExternalData(context)
            return@withContext weapons
        }

        // If the download fails while a cache exists, the overrides are merged into the cached
        // content instead.
        val stockJson = try {
            downloadStockWeaponJson()
        } catch (_: Exception) {
            return@withContext applyOverridesAndSave(context, weaponFile, weaponFile.readText())
        }

        // Mismatch case: the server file replaces the cache with the overrides merged over it.
        applyOverridesAndSave(context, weaponFile, stockJson)
    }
}

/** Сохранить стоковый JSON + синхронизировать external data/. Возвращает распарсенный список. */
private fun writeStockJson(context: Context, file: File, stockJson: String): List<Weapon> {
    // Stores the downloaded text byte for byte, without applying overrides.
    file.parentFile?.mkdirs()
    file.writeText(stockJson)
    val weapons = parseWeaponJson(stockJson)
    syncWeaponToExternalData(context)
    return weapons
}

/** Общее ядро: распарсить, смержить overrides, сохранить, синхронизировать external. */
private fun applyOverridesAndSave(context: Context, file: File, stockJson: String): List<Weapon> {
    // Overrides are matched by uniqueName, so weapons renamed on the server lose their edits.
    val stockWeapons = parseWeaponJson(stockJson)
    val overrides = loadOverrides(context)
    val merged = if (overrides.isEmpty()) stockWeapons else applyOverrides(stockWeapons, overrides)
    // The merged list is re-serialized, so the cache holds serializeWeapons' two-space-indented
    // form rather than the server text.
    val mergedJson = serializeWeapons(merged)
    file.parentFile?.mkdirs()
    file.writeText(mergedJson)
    syncWeaponToExternalData(context)
    return merged
}

suspend fun resetToStock(context: Context): List<Weapon> {
    val weaponFile = getLocalWeaponFile(context)
    val overridesFile = getOverridesFile(context)
    return withContext(Dispatchers.IO) {
        // Resets to the bundled resource, not to the server copy.
        val stockJson = context.resources.openRawResource(R.raw.weapon)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        weaponFile.parentFile?.mkdirs()
        weaponFile.writeText(stockJson)
        // The overrides are deleted so that later loads do not merge old edits back into the stock
        // list.
        if (overridesFile.exists()) overridesFile.delete()
        syncWeaponToExternalData(context)
        parseWeaponJson(stockJson)
    }
}

suspend fun saveWeapons(context: Context, weapons: List<Weapon>) {
    val weaponFile = getLocalWeaponFile(context)
    // Serialization happens before the dispatcher switch; only the file work runs on IO.
    val json = serializeWeapons(weapons)
    withContext(Dispatchers.IO) {
        weaponFile.parentFile?.mkdirs()
        weaponFile.writeText(json)
        // Overrides are recomputed from the saved list so that the next download re-applies these
        // edits.
        saveOverrides(context, weapons)
        syncWeaponToExternalData(context)
    }
}

/** Скачать стоковый weapon.json с сервера. Бросает IOException, если скачать не удалось. */
internal suspend fun downloadStockWeaponJson(): String {
    // The validator accepts a body only if every array entry parses: with 40 entries all readable
    // it is 40 == 40, and one bad entry makes parseWeaponJson return 0, which is rejected.
    val task = NetworkRuntime.router.getBytes(
        group = EndpointGroup.KOLSON,
        path = "/Custom/weapon/weapon.json",
    ) { data ->
        runCatching {
            val text = String(data, Charsets.UTF_8)
            parseWeaponJson(text).size == JSONObject(text).getJSONArray("weapons").length()
        }.getOrDefault(false)
    }
    // A Success whose value is null also falls through to the exception below.
    when (task) {
        is NetworkResult.Success -> {
            val data = task.value
            if (data != null) {
                val text = String(data, Charsets.UTF_8)
                return text
            }
        }
        else -> {
        }
    }
    throw IOException("Не удалось скачать weapon.json с обоих адресов")
}

/** Скачать checksums.json и достать SHA1 + size для weapon/weapon.json. null при ошибке. */
internal suspend fun fetchWeaponChecksum(): WeaponChecksum? {
    // The validator accepts only bodies in which a weapon entry can be found; the body is then
    // parsed a second time to build the result.
    val task = NetworkRuntime.router.getBytes(
        group = EndpointGroup.KOLSON,
        path = "/Custom/checksums.json",
    ) { data -> parseChecksums(String(data, Charsets.UTF_8)) != null }
    // Any non-success result, or a success with no bytes, yields null.
    val data = (task as? NetworkResult.Success)?.value ?: return null
    return parseChecksums(String(data, Charsets.UTF_8))
}

/**
 * Извлекает SHA1 + size для weapon/weapon.json из двух форматов:
 * - массив объектов: [{path, sha1, size}, ...]
 * - объект: {sha1, size, path} единичный или {files: [...]}
 */
private fun checksumFromArray(arr: JSONArray): WeaponChecksum? {
    // The first entry whose path matches and whose sha1 is not empty wins; later matching entries
    // are ignored.
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val path = obj.optString("path", "")
        if (path == WEAPON_PATH_IN_CHECKSUMS) {
            val sha1 = obj.optString("sha1", "")
            // A missing size reads as -1 and, like any negative size, is stored as null.
            val size = obj.optLong("size", -1L)
            if (sha1.isNotEmpty()) {
                return WeaponChecksum(sha1 = sha1, size = if (size >= 0) size else null)
            }
        }
    }
    return null
}

internal fun parseChecksums(text: String): WeaponChecksum? {
    return try {
        // The array form is tried first; any exception, including a body that is not an array,
        // falls through to the object form.
        checksumFromArray(JSONArray(text))
    } catch (_: Exception) {
        // не массив - попробуем как объект
        try {
            val obj = JSONObject(text)
            when {
                // An object with a "files" key is searched like the array form; an object with
                // "path" is a single entry; any other object gives null.
                obj.has("files") -> {
                    val files = obj.optJSONArray("files") ?: return null
                    checksumFromArray(files)
                }
                obj.has("path") -> {
                    if (obj.optString("path", "") == WEAPON_PATH_IN_CHECKSUMS) {
                        val sha1 = obj.optString("sha1", "")
                        val size = obj.optLong("size", -1L)
                        if (sha1.isNotEmpty()) {
                            WeaponChecksum(sha1 = sha1, size = if (size >= 0) size else null)
                        } else null
                    } else null
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * size is null when the entry had no size or a negative one.
 */
internal data class WeaponChecksum(val sha1: String, val size: Long?)

/** SHA1 файла, читается потоково через MessageDigest. */
internal fun sha1OfFile(file: File): String {
    /**
     * Reads in 8 KB chunks so the file is never loaded into memory whole; read returns -1 at end
     * of file, which stops the loop.
     */
    val md = MessageDigest.getInstance("SHA-1")
    FileInputStream(file).use { input ->
        val buf = ByteArray(8192)
        var n: Int
        while (input.read(buf).also { n = it } > 0) {
            md.update(buf, 0, n)
        }
    }
    /**
     * Each byte becomes two lowercase hex digits, 40 characters in all for SHA-1.
     */
    return md.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Each backup field is null when no backup was made on that run.
 */
data class RepairResult(
    val repaired: Boolean,
    val localBackup: File?,
    val overridesBackup: File?,
)

private fun backupOnce(source: File, backupName: String): File? {
    /**
     * The backup sits next to the source; copyTo throws if the source is missing.
     */
    val backup = File(source.parentFile, backupName)
    if (!backup.exists()) {
        source.copyTo(backup)
    }
    /**
     * Returns the backup whenever one exists, including one left by an earlier run.
     */
    return backup.takeIf(File::exists)
}

private fun writeAtomically(target: File, text: String) {
    target.parentFile?.mkdirs()
    // The text goes to a hidden ".name.tmp" sibling first and is then copied over the target; the
    // finally removes the temporary file on success and on failure alike.
    val temporary = File(target.parentFile, ".${target.name}.tmp")
    try {
        temporary.writeText(text)
        temporary.copyTo(target, overwrite = true)
    } finally {
        temporary.delete()
    }
}

/**
 * Сохранить слепок изменений пользователя (полей отличных от стокового weapon.json).
 * При последующих обновлениях weapon.json со стока — мерджим эти поля обратно.
 */
internal fun saveOverrides(context: Context, weapons: List<Weapon>) {
    // The difference is taken against the bundled list, not the server copy, so anything that
    // differs from the bundled values is stored.
    val currentJson = serializeWeapons(weapons)
    val bundled = context.resources.openRawResource(R.raw.weapon)
        .bufferedReader(Charsets.UTF_8).use { it.readText() }
    val overridesJson = WeaponJsonCompatibility.extractOverrides(currentJson, bundled)
    val file = getOverridesFile(context)
    writeAtomically(file, overridesJson)
}

/** Загрузить overrides из weapon_overrides.json. Возвращает uniqueName -> OverrideValues. */
internal fun loadOverrides(context: Context): Map<String, OverrideValues> {
    val file = getOverridesFile(context)
    // A missing, blank or malformed file and one without a weapons object all give an empty map,
    // so no overrides are applied.
    if (!file.exists()) return emptyMap()
    return try {
        val text = file.readText()
        if (text.trim().isEmpty()) return emptyMap()
        val root = JSONObject(text)
        val weaponsObj = root.optJSONObject("weapons") ?: return emptyMap()
        val result = mutableMapOf<String, OverrideValues>()
        val iter = weaponsObj.keys()
        while (iter.hasNext()) {
            val name = iter.next()
            // Entries that are not objects are skipped rather than failing the whole load.
            val obj = weaponsObj.optJSONObject(name) ?: continue
            // projectileSpeed falls back to the "speed" key when it is absent.
            result[name] = OverrideValues(
                accuracy = obj.optFiniteFloat("accuracy"),
                moveSpeed = obj.optFiniteFloat("moveSpeed"),
                range = obj.optFiniteFloat("range"),
                firingRate = obj.optFiniteFloat("firingRate"),
                radius = obj.optFiniteFloat("radius"),
                projectileSpeed = obj.optFiniteFloat("projectileSpeed")
                    ?: obj.optFiniteFloat("speed"),
                lifespan = obj.optFiniteFloat("lifespan"),
                spread = obj.optFiniteFloat("spread"),
                flags = obj.optFiniteInt("flags"),
                animBreakout = obj.optFiniteInt("animBreakout")
            )
        }
        result
    } catch (e: Exception) {
        e.printStackTrace()
        emptyMap()
    }
}

private fun JSONObject.optFiniteFloat(key: String): Float? {
    // Only real JSON numbers count: a numeric string such as "1.5", NaN or an infinity gives null,
    // so that field keeps its stock value.
    val value = opt(key) as? Number ?: return null
    val number = value.toDouble()
    return if (number.isInfinite() || number.isNaN()) null else number.toFloat()
}

private fun JSONObject.optFiniteInt(key: String): Int? {
    val value = opt(key) as? Number ?: return null
    val number = value.toDouble()
    // toInt truncates toward zero and saturates at the Int bounds, e.g. 3.9 becomes 3.
    return if (number.isInfinite() || number.isNaN()) null else number.toInt()
}

/** Применить overrides к списку оружия. Меняет только поля, заданные в overrides, остальное не трогает. */
internal fun applyOverrides(
    weapons: List<Weapon>,
    overrides: Map<String, OverrideValues>
): List<Weapon> {
    // Weapons without an entry are returned unchanged, entries naming unknown weapons are ignored,
    // and inside an entry each null field keeps the weapon's own value, e.g. {range: 50} changes
    // only range.
    if (overrides.isEmpty()) return weapons
    return weapons.map { weapon ->
        val ov = overrides[weapon.uniqueName] ?: return@map weapon
        weapon.copy(
            accuracy = ov.accuracy ?: weapon.accuracy,
            moveSpeed = ov.moveSpeed ?: weapon.moveSpeed,
            range = ov.range ?: weapon.range,
            firingRate = ov.firingRate ?: weapon.firingRate,
            radius = ov.radius ?: weapon.radius,
            speed = ov.projectileSpeed ?: weapon.speed,
            lifespan = ov.lifespan ?: weapon.lifespan,
            spread = ov.spread ?: weapon.spread,
            flags = ov.flags ?: weapon.flags,
            animBreakout = ov.animBreakout ?: weapon.animBreakout
        )
    }
}

/**
 * null in any field means that field is not overridden.
 */
internal data class OverrideValues(
    val accuracy: Float?,
    val moveSpeed: Float?,
    val range: Float?,
    val firingRate: Float?,
    val radius: Float?,
    val projectileSpeed: Float?,
    val lifespan: Float?,
    val spread: Float?,
    val flags: Int?,
    val animBreakout: Int?
)

fun parseWeaponJson(jsonText: String): List<Weapon> {
    /**
     * All or nothing: an exception on any entry or on the root is printed and an empty list is
     * returned.
     */
    return try {
        val json = org.json.JSONObject(jsonText)
        val weaponsArray = json.getJSONArray("weapons")
        val result = mutableListOf<Weapon>()
        for (i in 0 until weaponsArray.length()) {
            result.add(Weapon.fromJson(weaponsArray.getJSONObject(i)))
        }
        result
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

fun serializeWeapons(weapons: List<Weapon>): String {
    val weaponsArray = JSONArray()
    for (weapon in weapons) {
        weaponsArray.put(weapon.toJson())
    }
    val root = JSONObject()
    root.put("weapons", weaponsArray)
    // Indented by two spaces; this is the text written to the cache by the save paths.
    return root.toString(2)
}

    /**
     * matched counts distinct imported names present in the bundled list, total is the bundled
     * list's size, and json is the migrated text that applyImport saves.
     */
    class WeaponImport(
        val matched: Int,
        val total: Int,
        val json: String,
    )
}
