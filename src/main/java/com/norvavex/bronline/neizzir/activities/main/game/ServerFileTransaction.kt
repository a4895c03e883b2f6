package com.norvavex.bronline.neizzir.activities.main.game

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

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

@JvmName("serverFileUnderRoot")
fun File.serverFileUnder(path: String): File = serverFileUnder(this, path)

@JvmName("ensureDirectoryOf")
fun File.ensureDirectory() = ensureDirectory(this)

@JvmName("copySyncedTo")
fun File.copySynced(destination: File) = copySynced(this, destination)

@JvmName("removeTreeOf")
fun File.removeTree() = removeTree(this)

/**
 * Publishes a set of files under [root] so that a crash leaves either the old or the new set.
 * The new files are first copied into the journal folder [name]; once a "ready" marker is
 * written, recover() always finishes the publish, and before it, recover() drops it. Only paths
 * that [managed] accepts may be written or deleted. [afterReplace] is told how many files are in
 * place after each one.
 */
class ServerFileTransaction(
    private val root: File,
    name: String,
    private val managed: (String) -> Boolean,
    private val afterReplace: (Int) -> Unit = {},
) {
    private val journal = File(root, name)
    private val staged = File(journal, "files")
    private val ready = File(journal, "ready.json")

    fun recover() {
        if (!journal.exists()) return
        if (ready.isFile) finish(JSONObject(ready.readText())) else journal.removeTree()
    }

    fun publish(changed: Map<String, File>, deleted: Set<String> = emptySet()) {
        recover()
        (changed.keys + deleted).forEach { require(managed(it)) { "Unmanaged server path: $it" } }
        journal.removeTree()
        staged.ensureDirectory()
        changed.forEach { (path, file) -> file.copySynced(staged.serverFileUnder(path)) }
        val plan = JSONObject()
            .put("changed", JSONArray(changed.keys.sorted()))
            .put("deleted", JSONArray(deleted.sorted()))
        val pending = File(journal, "ready.tmp")
        pending.writeText(plan.toString())
        check(pending.renameTo(ready)) { "Cannot mark ${journal.path} ready" }
        finish(plan)
    }

    private fun finish(plan: JSONObject) {
        val changed = plan.getJSONArray("changed")
        var done = 0
        for (i in 0 until changed.length()) {
            val path = changed.getString(i)
            val source = staged.serverFileUnder(path)
            // A file already moved in an earlier, interrupted run is not staged any more.
            if (source.isFile) source.copySynced(root.serverFileUnder(path))
            afterReplace(++done)
        }
        val deleted = plan.getJSONArray("deleted")
        for (i in 0 until deleted.length()) {
            val target = root.serverFileUnder(deleted.getString(i))
            if (target.exists()) target.removeTree()
        }
        journal.removeTree()
    }
}
