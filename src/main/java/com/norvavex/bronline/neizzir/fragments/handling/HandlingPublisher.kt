package com.norvavex.bronline.neizzir.fragments.handling

import java.io.File
import java.io.IOException

/**
 * The filesystem half of publishing: writes the composed file through a temporary file, or removes
 * a copy this app wrote.
 */
internal object HandlingPublisher {

    enum class Outcome { CUSTOM, DRIFT, DRIFT_AS_SHIPPED, REMOVED, UNTOUCHED }

    fun publish(
        target: File,
        overrides: HandlingOverrides,
        driftOn: Boolean,
        stock: () -> ByteArray,
        drift: () -> ByteArray,
        onError: (Throwable) -> Unit = {},
    ): Outcome {
        if (driftOn || !overrides.isEmpty()) {
            val composed = runCatching {
                HandlingComposer.compose(stock(), if (driftOn) drift() else null, overrides)
            }.onFailure(onError).getOrNull()

            // With drift off, a result that applied no override is not written. Control then falls
            // through to the removal check.
            if (composed != null && (driftOn || composed.applied > 0)) {
                write(target, composed.bytes)
                // CUSTOM wins over DRIFT whenever any override applied, even with drift on.
                return if (composed.applied > 0) Outcome.CUSTOM else Outcome.DRIFT
            }
        }

        // Composing failed or changed nothing: fall back to the shipped drift asset.
        if (driftOn) {
            write(target, drift())
            return Outcome.DRIFT_AS_SHIPPED
        }

        if (!target.isFile) return Outcome.UNTOUCHED

        // Only remove a file this app wrote: the shipped drift asset or a generated one.
        val current = target.readBytes()
        // A file that matches neither the shipped drift asset nor a generated file is left alone.
        if (!current.contentEquals(drift()) && !HandlingComposer.isGenerated(current)) {
            return Outcome.UNTOUCHED
        }
        if (!target.delete()) throw IOException("Cannot remove $target")
        return Outcome.REMOVED
    }

    private fun write(target: File, bytes: ByteArray) {
        // Skip byte-identical rewrites.
        if (target.isFile && target.length() == bytes.size.toLong() && target.readBytes().contentEquals(bytes)) return

        val parent = target.absoluteFile.parentFile ?: throw IOException("No parent: $target")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("Cannot create $parent")

        // The temporary file sits in the target's directory so the rename stays on one filesystem.
        val temporary = File(parent, target.name + ".neizzir_tmp")
        try {
            temporary.outputStream().use { out ->
                out.write(bytes)
                // The bytes are flushed to disk before the rename, so the target never shows
                // partial content.
                out.fd.sync()
            }
            // The rename can fail while the target exists. Deleting the target and retrying covers
            // that case.
            if (!temporary.renameTo(target)) {
                target.delete()
                if (!temporary.renameTo(target)) throw IOException("Cannot replace $target")
            }
        } finally {
            // After a successful rename, the temporary file no longer exists, so this only clears
            // leftovers from a failure.
            temporary.delete()
        }
    }
}
