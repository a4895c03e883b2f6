/*
 * FileFilter that accepts a path only when it is an existing regular file, so directories and
 * missing paths are rejected.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import java.io.FileFilter

private object PreparedFilePredicate : FileFilter {
    override fun accept(file: File): Boolean = file.isFile
}
