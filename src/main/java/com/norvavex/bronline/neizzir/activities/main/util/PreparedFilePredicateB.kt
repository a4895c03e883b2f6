/*
 * Same test as PreparedFilePredicate: accepts a path only when it is an existing regular file.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import java.io.FileFilter

private object PreparedFilePredicateB : FileFilter {
    override fun accept(file: File): Boolean = file.isFile
}
