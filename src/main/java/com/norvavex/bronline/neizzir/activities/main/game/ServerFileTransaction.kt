package com.norvavex.bronline.neizzir.activities.main.game

import java.io.File

fun validateServerPath(path: String) {
    // Paths with a backslash, colon or control character are rejected, as are empty, "." or ".."
    // segments such as "a//b" or "a/../b".
    require(path.isNotEmpty() && !File(path).isAbsolute)
    require(path.none { it == '\\' || it == ':' || it.code < 0x20 }) { "Unsafe server path" }
    require(path.split('/').none { it.isEmpty() || it == "." || it == ".." }) { "Unsafe server path" }
}

fun serverFileUnder(root: File, path: String): File {
    validateServerPath(path)
    val string = File(root, path).canonicalPath
    // The canonical check also catches symlinks leading outside root; the root itself is refused.
    require(string.startsWith(root.canonicalPath + File.separator)) { "Server path escapes its root" }
    return File(root, path)
}

fun ensureDirectory(directory: File) {
    check(directory.isDirectory || directory.mkdirs()) { "Cannot create ${directory.path}" }
}

fun copySynced(
    source: File,
    destination: File,
) {
    ensureDirectory(requireNotNull(destination.parentFile))
    source.inputStream().use { input ->
        destination.outputStream().use { output ->
            input.copyTo(output)
            // Data is forced to disk before the stream closes.
            output.fd.sync()
        }
    }
}

fun removeTree(file: File) {
    if (!file.exists()) return
    // Only descend into real directories, not symlinked ones
    if (file.isDirectory && file.canonicalFile == file.absoluteFile) {
        // listFiles returns null on an I/O error.
        for (child in requireNotNull(file.listFiles()) { "Cannot list ${file.path}" }) {
            removeTree(child)
        }
    }
    check(file.delete()) { "Cannot remove ${file.path}" }
}
