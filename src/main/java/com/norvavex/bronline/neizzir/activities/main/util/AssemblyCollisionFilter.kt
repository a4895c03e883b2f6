/*
 * Accepts only regular files whose extension, in any letter case, is bpc, zip or cls.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

internal object AssemblyCollisionFilter : (File) -> Boolean {
	override fun invoke(it: File): Boolean {
		return it.isFile && it.extension.lowercase() in setOf("bpc", "zip", "cls")
	}
}
