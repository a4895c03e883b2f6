/*
 * Keeps paths that exist as regular files and rejects directories and missing paths.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

internal object AssemblyEntryFileFilterAlt : (File) -> Boolean {
	override fun invoke(it: File): Boolean = it.isFile
}
