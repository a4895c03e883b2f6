/*
 * Orders files lexicographically by their full path string, using case-sensitive String
 * comparison.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

import kotlin.comparisons.compareValues

class AssemblyEntryComparator : Comparator<File> {
	override fun compare(a: File, b: File): Int = compareValues(a.path, b.path)
}
