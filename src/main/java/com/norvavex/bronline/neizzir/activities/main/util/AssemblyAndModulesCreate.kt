/*
 * Builds a fixed folder tree on shared storage: a base folder holding Assembly and Modules, with
 * arm32 and arm64 folders inside Modules.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File

fun ensureNeizzirDirs() {
    // The path is absolute, so no Context is needed to resolve it.
    val base = File("/storage/emulated/0/1NEIZZIR")
    if (!base.exists()) {
        base.mkdirs()
    }

    val assembly = File(base, "Assembly")
    if (!assembly.exists()) {
        assembly.mkdirs()
    }

    val modules = File(base, "Modules")
    if (!modules.exists()) {
        modules.mkdirs()
    }

    listOf("arm32", "arm64").forEach { arch ->
        val archDir = File(modules, arch)
        if (!archDir.exists()) {
            archDir.mkdirs()
        }
    }
}
