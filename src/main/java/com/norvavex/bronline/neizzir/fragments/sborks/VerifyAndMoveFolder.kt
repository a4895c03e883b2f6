/*
 * Checks each entry's file against its expected size, and moves the source folder to the
 * destination only if every check passes.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import java.io.File
import java.io.IOException

internal fun FileUtils.moveEntries(
    entries: List<Triple<String, File, Long>>,
    src: File,
    dst: File,
) {
    // Each triple holds a label, a file and an expected byte count. The first mismatch throws, so
    // moveFolder is skipped, while an empty list moves straight away.
    entries.forEach { (entry, file, fileSize) ->
        if (!file.isFile || file.length() != fileSize) {
            throw IOException("Файл скачан не полностью: $entry")
        }
    }
    moveFolder(src, dst)
}
