/*
 * Deletes the given file or folder tree if it exists, and throws IOException when deletion fails.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import java.io.File
import java.io.IOException

internal class FolderCleaner(private val src: File) {
    suspend fun clean() {
        if (src.exists() && !src.deleteRecursively()) {
            throw IOException("Не удалось очистить загрузку")
        }
    }
}
