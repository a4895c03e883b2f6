/*
 * Merges replacement sounds from NEIZZIR/GENRL into the GENERIC.bpc zip archive under the app's
 * external files directory. The archive is extracted into a unique cache directory, and files
 * whose path without extension matches a new sound are swapped for it. Then a STORE zip is rebuilt
 * in a sibling .tmp file, moved over the archive, and BpcMetaGenerator.build runs on the result.
 * soundPreference settles same-name duplicates both when picking new files and when rebuilding.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionMethod

private const val TAG = "GenericBank"

/** Поддерживаемые аудиоформаты, все остальные игнорируем. */
private val AUDIO_EXTS = setOf("mp3", "wav", "ogg")

/** Приоритет звука: выше — лучше: mp3 > wav > ogg */
private fun soundPreference(ext: String): Int = when (ext.lowercase()) {
    "mp3" -> 3
    "wav" -> 2
    "ogg" -> 1
    else  -> 0
}

suspend fun Context.updateGenericBank(): Unit = withContext(Dispatchers.IO) {
    // Returns without doing anything when getExternalFilesDir gives null, i.e. external storage is
    // unavailable.
    val externalRoot = getExternalFilesDir(null) ?: return@withContext
    val genrlDir     = File(externalRoot, "NEIZZIR/GENRL")
    val archiveFile  = File(externalRoot, "audio/samples/GENERIC.bpc")
    val audioRoot    = File(externalRoot, "audio")

    if (!genrlDir.exists() || !archiveFile.exists()) {
        Log.d(TAG, "GENRL-папка или GENERIC.bpc отсутствуют – выходим")
        return@withContext
    }

    /* 1. Отбираем новые аудио (mp3/wav/ogg); в группе — лучший по звуку */
    val newFiles = genrlDir.walkTopDown()
        .filter {
            // Zero-length files are dropped, so an empty placeholder never replaces an archived
            // sound.
            it.isFile &&
                it.length() > 0 &&
                it.extension.lowercase() in AUDIO_EXTS
        }
        .groupBy { f ->
            f.relativeTo(genrlDir)
                .invariantSeparatorsPath
                .substringBeforeLast('.')
                .lowercase()
        }
        .mapValues { (_, list) ->
            list.sortedBy { it.path }     // стабильный порядок, но принцип – звук
                .maxBy { soundPreference(it.extension) }
        }
        .values
        .toList()

    Log.d(TAG, "Найдено новых аудио (wav/mp3/ogg): ${newFiles.size}")
    if (newFiles.isEmpty()) return@withContext

    /* 2. Распаковываем архив во temp */
    val tempDir = File.createTempFile("generic_repack_", "", cacheDir).apply {
        // createTempFile reserves a unique name; deleting that file and making a directory with
        // the same name yields a fresh working directory.
        delete(); mkdirs()
    }

    try {
        // A charset failure is swallowed by runCatching, and extraction continues with the library
        // default.
        ZipFile(archiveFile).use { zip ->
            runCatching { zip.charset = Charsets.UTF_8 }
            zip.fileHeaders.forEach { h ->
                if (!h.isDirectory) zip.extractFile(h, tempDir.absolutePath)
            }
        }

        /* 3. Существующие файлы: ключ → список файлов */
        val exist = tempDir.walkTopDown()
            .filter { it.isFile }
            .groupBy { f ->
                f.relativeTo(tempDir)
                    .invariantSeparatorsPath
                    .substringBeforeLast('.')
                    .lowercase()
            }

        /* 4. Заменяем все совпадения */
        for (src in newFiles) {
            val relKey = src.relativeTo(genrlDir)
                .invariantSeparatorsPath
                .substringBeforeLast('.')
                .lowercase()

            val existing = exist[relKey]
            // Sounds with no counterpart in the archive are skipped, so the archive never gains
            // new keys.
            if (existing.isNullOrEmpty()) {
                Log.w(TAG, "Пропущен неизвестный звук: ${src.relativeTo(genrlDir).invariantSeparatorsPath}")
                continue
            }

            // The target keeps the archive's own folder and name casing; only the extension comes
            // from the new file. All old variants are deleted first, so horn.wav cannot linger
            // beside horn.mp3.
            val targetRel = existing.first().relativeTo(tempDir)
                .invariantSeparatorsPath
                .substringBeforeLast('.')

            // удаляем старые файлы с тем же базовым названием
            existing.forEach { it.delete() }

            val target = File(tempDir, "$targetRel.${src.extension.lowercase()}").also {
                it.parentFile?.mkdirs()
            }
            src.copyTo(target, overwrite = true)
        }

        /* 5. Пересобираем архив без сжатия (STORE) */
        data class Item(
            val f     : File,
            val rel   : String,
            val key   : String,
            val pref  : Int
        )

        // The rebuild dedupes by key again and sorts by lowercased path, so entry order is
        // deterministic.
        val items = tempDir.walkTopDown()
            .filter { it.isFile }
            .map { f ->
                val rel = f.relativeTo(tempDir).invariantSeparatorsPath
                Item(
                    f = f,
                    rel = rel,
                    key = rel.substringBeforeLast('.').lowercase(),
                    pref = soundPreference(f.extension)
                )
            }
            .toList()
            .groupBy { it.key }
            .values.map { group -> group.maxBy { it.pref } }
            .sortedBy { it.rel.lowercase() }

        val zp = ZipParameters().apply { compressionMethod = CompressionMethod.STORE }

        // The new archive is built from scratch in a sibling file instead of having entries
        // appended, then replaces the old one; its contents already sit in tempDir.
        val newArchive = File(archiveFile.parentFile, archiveFile.name + ".tmp")
        // Removes a leftover .tmp from an earlier run so zip4j starts a new archive instead of
        // adding to it.
        newArchive.delete()
        try {
            ZipFile(newArchive).use { zip ->
                runCatching { zip.charset = Charsets.UTF_8 }
                items.forEach { item ->
                    zp.fileNameInZip = item.rel
                    zip.addFile(item.f, zp)
                }
            }
        } catch (e: Exception) {
            // A partial .tmp is discarded and the error rethrown, leaving the original archive
            // untouched.
            newArchive.delete()
            throw e
        }
        // If renameTo fails, the new archive is copied over the old one and the temporary file is
        // removed.
        if (!newArchive.renameTo(archiveFile)) {
            newArchive.copyTo(archiveFile, overwrite = true)
            newArchive.delete()
        }

        Log.d(TAG, "Архив GENERIC.bpc перепакован (STORE), файлов: ${items.size}")

        /* 6. Создаём bpcmeta */
        val meta = BpcMetaGenerator.build(archiveFile, audioRoot)
        // The metadata is built only after the archive has been replaced, so it describes the new
        // contents.
        Log.d(TAG, "Создан bpcmeta: ${meta.absolutePath}")

    } finally {
        // Runs on success and on failure alike, so extracted copies never remain in the cache.
        tempDir.deleteRecursively()
        Log.d(
            TAG,
            "Очистка завершена — временный каталог удалён; файлы в GENRL не удаляются"
        )
    }
}
