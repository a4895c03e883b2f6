/*
 * Ranks mp3 files, ignoring case, before all others; files of the same rank compare equal.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import java.io.File

class Mp3FirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(
        if (a.extension.equals("mp3", true)) 0 else 1,
        if (b.extension.equals("mp3", true)) 0 else 1
    )
}
