/*
 * Manages pack folders under the app's external storage. It wipes sborks2, copies a pack through
 * temporary files, and swaps a pack into place while keeping the old one as a "<name>.previous"
 * backup. It also clears selected game folders and rewrites two raw resources. moveFolder and
 * copyPack throw IOException, while the deletion helpers ignore or swallow errors.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.util

import android.content.Context

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.ResourceFileSafety

import java.io.File
import java.io.IOException

object FileUtils {
    fun externalFilesParent(context: Context): File? = context.getExternalFilesDir(null)?.parentFile

    /** Рекурсивно удаляет папку sborks2 рядом с external files dir. */
    fun deleteSborks2(context: Context, onDone: (() -> Unit)? = null) {
        try {
            // Without an external storage parent, the callback still runs before returning. Any
            // exception during deletion is swallowed, and onDone is invoked afterwards either way.
            val parent = externalFilesParent(context) ?: return onDone?.invoke().let {}

            val sborks2 = File(parent, "sborks2")

            if (sborks2.exists()) {
                sborks2.listFiles()?.forEach { it.deleteRecursively() }
                // Children are deleted first because File.delete removes only empty directories.
                sborks2.delete()
            }
        } catch (_: Exception) {
        }
        onDone?.invoke()
    }

    /** 
     * Переименование папки с сохранением предыдущей в "<имя>.previous".
     * renameTo требует, чтобы файлы были на одной файловой системе.
     */
    @Throws(IOException::class)
    fun moveFolder(source: File, dest: File) {
        // The pack check runs before dest is touched, so a rejected source leaves the installed
        // pack as it was.
        ResourceFileSafety.requireCompletePack(source)
        dest.parentFile?.mkdirs()

        // A leftover backup stops the move, so a previously saved pack is never overwritten.
        val backup = File(dest.parentFile, "${dest.name}.previous")
        if (backup.exists()) {
            throw IOException("Сначала восстановите резервную сборку: ${backup.name}")
        }

        if (dest.exists() && !dest.renameTo(backup)) {
            throw IOException("Не удалось сохранить предыдущую сборку: ${dest.name}")
        }

        // On success the old pack is dropped. If renameTo fails, for example across file systems,
        // the backup is renamed back to dest and the call still throws.
        if (source.renameTo(dest)) {
            backup.deleteRecursively()
            return
        }

        if (backup.exists() && !backup.renameTo(dest)) {
            throw IOException("Не удалось переместить сборку; предыдущая сохранена в ${backup.path}")
        }
        throw IOException("Не удалось переместить сборку: ${source.name}")
    }

    /** Copies bytes to a private temporary before exposing them at the final path. */
    @Throws(IOException::class)
    fun copyPack(source: File, destination: File) {
        if (source.isDirectory) {
            if (!destination.isDirectory && !destination.mkdirs()) {
                throw IOException("Не удалось создать ${destination.path}")
            }
            val children = source.listFiles() ?: throw IOException("Не удалось прочитать ${source.path}")
            children.forEach { copyPack(it, File(destination, it.name)) }
            return
        }

        // The size is taken before copying and compared with both the copy and the source
        // afterwards, which catches short copies and sources that change mid-copy.
        val expectedSize = source.length()
        if (!source.isFile || expectedSize <= 0L) {
            throw IOException("Пустой файл сборки: ${source.path}")
        }

        // The temporary sits beside the destination so the final renameTo stays on one file
        // system. For nested files, that directory was created by the branch above.
        val temporary = File.createTempFile(".sbork-", ".tmp", destination.parentFile)
        try {
            source.inputStream().use { input ->
                temporary.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            if (temporary.length() != expectedSize || source.length() != expectedSize) {
                throw IOException("Не удалось полностью скопировать ${source.name}")
            }
            if (!temporary.renameTo(destination)) {
                throw IOException("Не удалось установить ${source.name}")
            }
        } finally {
            // After a successful rename the temporary path is gone, so this only removes a partial
            // copy left by a failure.
            temporary.delete()
        }
    }

    fun deleteSpecificFilesAndFolders(context: Context) {
        // Nothing happens without external storage. Listed items are removed only if they exist
        // with the expected type, then two raw resources are written back, overwriting existing
        // files.
        val externalFilesDir = context.getExternalFilesDir(null) ?: return
        // Файлы для удаления
        deleteFile(File(externalFilesDir, "audio/GENERIC.bpcmeta"))

        // Папки для удаления
        deleteFolder(File(externalFilesDir, "anim"))
        deleteFolder(File(externalFilesDir, "data"))
        deleteFolder(File(externalFilesDir, "fonts"))
        deleteFolder(File(externalFilesDir, "rml"))
        deleteFolder(File(externalFilesDir, "NEIZZIR"))

        // Копирование файлов из raw в external files dir
        moveRawToExternal(context, R.raw.common, "common.bpc")
        moveRawToExternal(context, R.raw.generic, "audio/samples/GENERIC.bpc")
    }

    fun moveRawToExternal(context: Context, rawResId: Int, outName: String) {
        val externalFilesDir = context.getExternalFilesDir(null) ?: return
        val outFile = File(externalFilesDir, outName)
        outFile.parentFile?.mkdirs()
        context.resources.openRawResource(rawResId).use { input ->
            outFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    fun deleteFolder(folder: File) {
        if (folder.exists() && folder.isDirectory) {
            folder.deleteRecursively()
        }
    }

    fun deleteFile(file: File) {
        if (file.exists() && file.isFile) {
            file.delete()
        }
    }
}
