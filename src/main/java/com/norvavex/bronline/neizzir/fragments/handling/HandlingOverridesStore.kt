package com.norvavex.bronline.neizzir.fragments.handling

import java.io.File
import java.io.IOException

/** [HandlingOverrides] на диске, одним файлом. */
class HandlingOverridesStore(private val file: File) {

    /** Любая ошибка чтения или разбора возвращает пустой набор вместо падения. */
    fun load(): HandlingOverrides =
        runCatching { HandlingOverrides.decode(file.readText(Charsets.UTF_8)) }.getOrElse { HandlingOverrides() }

    fun save(overrides: HandlingOverrides) {
        // An empty set deletes the file instead of writing a header alone. Loading a missing file
        // also gives an empty set.
        if (overrides.isEmpty()) {
            if (file.exists() && !file.delete()) throw IOException("Cannot delete $file")
            return
        }
        val parent = file.absoluteFile.parentFile ?: throw IOException("No parent: $file")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("Cannot create $parent")
        // Запись во временный файл и переименование, чтобы обрыв посреди записи не оставил
        // полузаписанный набор.
        val temporary = File(parent, file.name + ".tmp")
        try {
            temporary.writeText(overrides.encode(), Charsets.UTF_8)
            if (!temporary.renameTo(file)) {
                // Переименование поверх существующего не удалось: удаляем старый файл и пробуем снова.
                file.delete()
                if (!temporary.renameTo(file)) throw IOException("Cannot replace $file")
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this only removes
            // a leftover after a failure.
            temporary.delete()
        }
    }

    companion object {
        /**
         * The `NEIZZIR` subdirectory is created by `save` through `mkdirs` when it is missing.
         */
        fun inFilesDir(filesDir: File): HandlingOverridesStore =
            HandlingOverridesStore(File(filesDir, "NEIZZIR/handling_overrides.txt"))
    }
}
