package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

/** A resource path that leaves [root] or passes through a link; [path] is the requested one. */
class ResourcePathException(message: String, val root: File, val path: String) :
    IllegalArgumentException(message)
