/*
 * Writes UTF-8 text to a sibling .tmp file and renames it over the target, or deletes the target
 * when text is null.
 */
@file:JvmName("ParticleFileKt")

package com.norvavex.bronline.neizzir.fragments.particle

import java.io.File
import java.io.IOException

fun writeOrDelete(file: File, text: String?) {
    if (text == null) {
        if (file.exists() && !file.delete()) throw IOException("Cannot delete $file")
        return
    }
    val dir = file.absoluteFile.parentFile ?: throw IOException("No parent: $file")
    if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")
    val tmp = File(dir, "${file.name}.tmp")
    try {
        tmp.writeText(text, Charsets.UTF_8)
        // When renaming onto the existing file fails, the target is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("Cannot replace $file")
        }
    } finally {
        tmp.delete()
    }
}
