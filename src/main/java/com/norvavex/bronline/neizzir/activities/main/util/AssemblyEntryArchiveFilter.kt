/*
 * Accepts only regular files with a zip or bpc extension, compared case-insensitively.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

internal object AssemblyEntryArchiveFilter : (File) -> Boolean {
	override fun invoke(it: File): Boolean {
		return it.isFile && it.extension.lowercase() in setOf("zip", "bpc")
	}
}
