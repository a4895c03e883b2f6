/*
 * Recognises the launcher's own texture overlays. One helper drops the texdb line that mounts the
 * boot database, and the other tells whether a path names an overlay archive or its index.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.util.Locale

/** The launcher's own texture overlays (ResourceMountPolicy's boot and launcher databases). */
internal object SborksLaunchTextures {
    private val databases = setOf("neizzir/sborks_boot", "neizzir/neizzir")

    /** texdb.dat without the line that mounts the boot database. */
    fun withoutBootDatabase(lines: List<String>): List<String> = lines.filterNot { line ->
        line.substringBefore('#').trim().split(Regex("\\s+"), 2).let {
            // Case is ignored and backslashes count as slashes, so "texdb NEIZZIR\sborks_boot # x"
            // is removed too.
            it.size == 2 && it[0].equals("TEXDB", true) &&
                it[1].trim().replace('\\', '/').equals("NEIZZIR/sborks_boot", true)
        }
    }

    /** An overlay archive or its index, e.g. NEIZZIR/sborks_boot.astc.zip.tmb. */
    fun isResource(path: String): Boolean =
        path.lowercase(Locale.ROOT).removeSuffix(".tmb").removeSuffix(".astc.zip") in databases &&
            path.lowercase(Locale.ROOT).removeSuffix(".tmb").endsWith(".astc.zip")
}
