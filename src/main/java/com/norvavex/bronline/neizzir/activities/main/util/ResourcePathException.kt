package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

/**
 * A requested resource path that leaves [root] or runs through a link; [path] is the part asked
 * for, relative to [root].
 */
class ResourcePathException(
    message: String,
    val root: File,
    val path: String,
) : IllegalArgumentException(message)
