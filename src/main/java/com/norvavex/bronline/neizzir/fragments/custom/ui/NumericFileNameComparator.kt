/*
 * Orders files by their names read as whole integers, not as text.
 */
package com.norvavex.bronline.neizzir.fragments.custom.ui

import java.io.File

import kotlin.comparisons.compareValues

private class NumericFileNameComparator : Comparator<File> {
    override fun compare(
        a: File,
        b: File
    ): Int {
        // Names that are not numbers sort last
        val na = a.name.toIntOrNull() ?: Int.MAX_VALUE
        val nb = b.name.toIntOrNull() ?: Int.MAX_VALUE
        // For example, names "10", "2" and "a" sort as 2, 10, a, and "-1" parses to -1, so it
        // comes first.
        return compareValues(na, nb)
    }
}
