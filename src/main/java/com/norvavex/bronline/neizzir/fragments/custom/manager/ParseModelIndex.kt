package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex

/** Checks whether the downloaded index parses into a non-empty file list. */
internal fun parseModelIndex(bytes: ByteArray): Boolean =
    runCatching {
        // Any decoding or parsing exception yields false, like an empty list.
        val content = String(bytes, Charsets.UTF_8)
        RemoteCustomIndex.parseFiles(content).isNotEmpty()
    }.getOrDefault(false)
