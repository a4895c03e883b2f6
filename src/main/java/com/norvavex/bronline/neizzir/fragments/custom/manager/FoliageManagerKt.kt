@file:JvmName("FoliageManagerKt")

package com.norvavex.bronline.neizzir.fragments.custom.manager

import java.util.Locale

/**
 * Trims the entry name, converts backslashes to forward slashes and drops leading slashes.
 */
fun normalizeZipEntryName(path: String): String =
    path.trim().replace('\\', '/').trimStart('/')

/**
 * Lower-cased file name of the entry without its extension; when the name has no
 * extension, the whole normalized path is used instead.
 */
fun foliageBaseName(path: String): String {
    val normalized = normalizeZipEntryName(path)
    // For example, "Dir/Leaves.TXD" gives "leaves", while "a.b/leaves" has no dot in its name and
    // gives "a.b/leaves".
    return normalized.substringAfterLast('/').substringBeforeLast('.', normalized)
        .normalizeBaseName()
}

/**
 * Locale.US keeps lower-casing independent of the device locale.
 */
internal fun String.normalizeBaseName(): String = trim().lowercase(Locale.US)
