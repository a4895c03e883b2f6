/*
 * Wraps a comparator and breaks its ties by file name, giving a deterministic order.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import java.io.File

class ThenByNameComparator(private val previous: Comparator<File>) : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}
