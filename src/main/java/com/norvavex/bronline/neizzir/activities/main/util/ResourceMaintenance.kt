/*
 * Deletes leftover resource files under a root directory, but only after checking that the
 * resource metadata is in a settled, readable state. `run` does nothing if the runtime has
 * started, and it aborts if a recovery journal exists. It then reads `state.json` and the optional
 * model and texture manifests, collecting every path they reference into a keep set. Only after
 * that does `prune` sweep fixed directories, removing name-matched entries through the recursive
 * `removeOwned`. All local functions share one time budget from the injected clock, plus the
 * counters that end up in the returned `Report`.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class ResourceMaintenance(
    private val root: File,
    private val clock: () -> Long = System::nanoTime,
) {
    data class Report(
        val files: Int = 0,
        val bytes: Long = 0,
        val generations: Int = 0,
        val elapsedMs: Long = 0,
        val deferred: Boolean = false,
        val errors: Int = 0,
        val skipped: String = "",
    )

    /**
     * The default budget is 2_000_000_000 ns, which is two seconds of deletion work before the run
     * stops and reports itself as deferred.
     */
    fun run(runtimeStarted: Boolean, budgetNanos: Long = 2_000_000_000): Report {
        if (runtimeStarted) return Report(skipped = "runtime already started")
        val started = clock()
        var files = 0
        var bytes = 0L
        var generations = 0
        var errors = 0
        var deferred = false
        val base = root.canonicalFile
        // Canonical paths referenced by resource metadata; these and their parents/children are never removed.
        val keep = linkedSetOf<String>()

        /**
         * As a side effect, any check that trips the budget marks the report deferred; with
         * started at 0 and the clock at 2_100_000_000, the result is true.
         */
        fun expired(): Boolean = (clock() - started >= budgetNanos).also { if (it) deferred = true }

        fun protectedReference(path: String?) {
            if (path.isNullOrEmpty()) return
            val file = when {
                path.startsWith("config/") -> child(base, path).canonicalPath
                // Absolute paths count only under root's absolute or canonical path. If one
                // resolves outside base, `require` throws and the whole run is skipped.
                path.startsWith(root.absolutePath + File.separator) ||
                        path.startsWith(base.path + File.separator) ->
                    File(path).canonicalFile.also { require(it.path.startsWith(base.path + File.separator)) }.canonicalPath
                else -> null
            }
            if (file != null) keep.add(file)
        }

        fun references(value: Any?, key: String = "") {
            when (value) {
                is JSONObject -> value.keys().forEach { references(value.get(it), it) }
                is JSONArray -> for (index in 0 until value.length()) references(value[index], key)
                is String -> {
                    // A `custom_generation` value must be 32 lowercase hex characters naming an
                    // existing directory, otherwise the run aborts before anything is deleted.
                    if (key == "custom_generation" && value.isNotEmpty()) {
                        require(USER_GENERATION_ID.matches(value))
                        val directory = child(base, "config/custom-resources/generations/$value")
                        require(directory.isDirectory) { "Missing protected Custom generation" }
                        keep.add(directory.canonicalPath)
                    }
                    // Values starting with `pending/` must match the pending pattern and name an
                    // existing file; all other strings fall through to the generic path check.
                    if (value.startsWith("pending/")) {
                        require(pendingPath.matches(value))
                        val file = child(base, "config/sborks-resources/$value")
                        require(file.isFile) { "Missing deferred resource" }
                        keep.add(file.canonicalPath)
                    } else {
                        protectedReference(value)
                    }
                }
            }
        }

        /**
         * Protection works both ways: a kept path shields its descendants and also every ancestor
         * directory, so no folder holding a kept file is removed.
         */
        fun isProtected(file: File): Boolean = keep.any {
            file.path == it || file.path.startsWith(it + File.separator) || it.startsWith(file.path + File.separator)
        }

        fun removeOwned(file: File, depth: Int): Boolean {
            if (expired()) return false
            return try {
                // Exceeding 32 levels throws, which the catch below counts as an error.
                require(depth <= 32)
                // Rejects symlinks and anything resolving outside the base directory.
                require(file.canonicalFile == file.absoluteFile)
                require(file.path.startsWith(base.path + File.separator))
                // Returning false makes the parent directory see an incomplete removal and keep
                // itself.
                if (isProtected(file)) return false
                if (file.isDirectory) {
                    var complete = true
                    for (entry in checkNotNull(file.listFiles()) { "Cannot list ${file.name}" }) {
                        if (expired()) return false
                        if (!removeOwned(entry, depth + 1)) complete = false
                    }
                    // A directory is deleted only once every child was removed, so a partial or
                    // time-limited pass leaves it in place.
                    if (complete) {
                        val deleted = file.delete()
                        if (!deleted) errors += 1
                        deleted
                    } else false
                } else if (file.isFile) {
                    // The size is read before deleting, because the byte total needs it and the
                    // file is gone afterwards.
                    val size = file.length()
                    if (!file.delete()) {
                        errors += 1
                        false
                    } else {
                        files += 1
                        bytes += size
                        true
                    }
                } else false
            } catch (_: Exception) {
                errors += 1
                false
            }
        }

        fun prune(path: String, pattern: Regex, generation: Boolean) {
            if (expired()) return
            try {
                val directory = child(base, path)
                if (!directory.isDirectory) return
                for (file in checkNotNull(directory.listFiles()) { "Cannot list $path" }) {
                    if (expired()) return
                    // `generations` counts only in the generation sweep, and only when
                    // `removeOwned` fully removed that entry.
                    if (pattern.matches(file.name) && !isProtected(file) && removeOwned(file, 0) && generation) generations += 1
                }
            } catch (_: Exception) {
                errors += 1
            }
        }

        try {
            for (journal in listOf(
                "config/custom-resources/launch-txn/journal.json",
                "config/local-assembly-install/journal.json",
            )) {
                // Any existing journal throws here; the catch below turns that into a skipped
                // report with zero deletions.
                require(!child(base, journal).exists()) { "Recovery journal is still present" }
            }
            val state = json(child(base, "config/sborks-resources/state.json"))
            // Deletion proceeds only for version 2 in phase "ready" with mode "menu" or
            // "launcher".
            require(state.getInt("version") == 2 && state.getString("phase") == "ready")
            require(state.optString("mode") in setOf("menu", "launcher"))
            references(state)
            for (manifest in listOf(
                "config/sborks-resources/models.json",
                "config/sborks-resources/textures.json",
            )) {
                val file = child(base, manifest)
                if (file.exists()) references(json(file))
            }
        } catch (error: Exception) {
            // Elapsed time is nanoseconds divided by 1_000_000, so 1_500_000 ns reports as 1 ms.
            return Report(elapsedMs = (clock() - started) / 1_000_000, skipped = error.message ?: "Uncertain resource state")
        }
        /**
         * Pruning starts only after all references are collected, so the keep set is complete
         * before the first deletion.
         */
        prune("config/custom-resources/generations", USER_GENERATION_ID, true)
        prune("config/custom-resources", Regex("mounts-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}|\\.cold-preset-[0-9]+\\.json"), false)
        prune("config/sborks-resources/model-prepared", Regex("[0-9]+\\.(bpc|tmp)"), false)
        prune("config/sborks-resources/model-payloads", Regex("[0-9-]+\\.bin"), false)
        prune("config/sborks-resources/texture-prepared", Regex("[0-9]+\\.(zip|tmp)"), false)
        prune("config/sborks-resources/pending", pendingResource, false)
        /**
         * `skipped` stays empty here, which separates a finished run from an aborted one.
         */
        return Report(files, bytes, generations, (clock() - started) / 1_000_000, deferred, errors)
    }

    private fun child(base: File, relative: String): File = CustomResourceStore.child(base, relative)

    private fun json(file: File): JSONObject {
        // Metadata must be a file of 1 to 2_097_152 bytes; empty or larger files throw and abort
        // the run.
        require(file.isFile && file.length() in 1..2_097_152) { "Invalid resource metadata: ${file.name}" }
        return JSONObject(file.readText())
    }

    private companion object {
        /**
         * Pending names are two digit runs joined by a hyphen, ending in `.bpc`; `pendingPath` is
         * the same form under `pending/`.
         */
        val USER_GENERATION_ID = Regex("[0-9a-f]{32}")
        val pendingPath = Regex("pending/[0-9]+-[0-9]+\\.bpc")
        val pendingResource = Regex("[0-9]+-[0-9]+\\.bpc")
    }
}
