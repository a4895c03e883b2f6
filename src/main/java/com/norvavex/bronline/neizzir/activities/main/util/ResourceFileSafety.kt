/*
 * Checks and tidies resource folders on disk. removeEmptyResources deletes zero-length files under
 * each top-level subdirectory, keeps markers, .nomedia, .part and .tmp files, and returns
 * root-relative paths. requireCompletePack throws unless every entry under a folder is a
 * non-empty, finished file or a directory. Both treat entries whose canonical path differs from
 * their absolute path specially.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import java.io.IOException

object ResourceFileSafety {
    @Throws(IOException::class)
    fun removeEmptyResources(externalDir: File): List<String> {
        val root = externalDir.canonicalFile
        val removed = mutableListOf<String>()
        (root.listFiles() ?: throw IOException("Папка ресурсов недоступна: $root"))
            .filter(File::isDirectory).forEach {
                visitEmpty(root, it, removed)
            }
        return removed
    }

    @Throws(IOException::class)
    fun requireCompletePack(folder: File) {
        if (!folder.isDirectory) throw IOException("Папка сборки не найдена: ${folder.name}")
        val root = folder.canonicalFile
        var files = 0
        fun visit(item: File) {
            // Links and other paths resolving elsewhere are rejected
            if (item.canonicalFile != item.absoluteFile) throw IOException("Недопустимый путь: ${item.path}")
            if (item.isDirectory) (item.listFiles() ?: throw IOException("Не удалось прочитать ${item.path}")).forEach(::visit)
            else if (item.isFile && item.length() > 0 && !item.name.endsWith(".part")) files++
            else throw IOException("Сборка не загружена полностью: ${item.relativeTo(root)}. Скачайте её заново.")
        }
        visit(root)
        // Only counted files matter, so a tree of empty directories fails here.
        if (files == 0) throw IOException("Сборка пуста: ${folder.name}")
    }

    private fun visitEmpty(root: File, item: File, removed: MutableList<String>) {
        // Links and other paths resolving elsewhere are skipped
        if (item.canonicalFile != item.absoluteFile) return
        if (item.isDirectory) (item.listFiles() ?: throw IOException("Не удалось прочитать ${item.path}"))
            .forEach { visitEmpty(root, it, removed) }
        else if (item.isFile && item.length() == 0L
            && !item.name.startsWith("date_marker_")
            && item.name != ".nomedia"
            && !item.name.endsWith(".part")
            && !item.name.endsWith(".tmp")
        ) {
            // A failed delete stops the walk, but files already deleted stay deleted.
            if (!item.delete()) throw IOException("Не удалось удалить пустой файл ${item.path}")
            // The path uses forward slashes on every platform, for example "maps/a.bin".
            removed += item.relativeTo(root).invariantSeparatorsPath
        }
    }
}
