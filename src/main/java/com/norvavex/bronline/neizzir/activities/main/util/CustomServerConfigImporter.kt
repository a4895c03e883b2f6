/*
 * Copies a server list from a fixed path on external storage into the app's private files
 * directory, but only if it parses as a non-empty JSON array of server objects. importIfExist
 * reads the whole source into memory, passes those bytes to isValidServerList, and then hands the
 * same bytes to writeAtomically. A missing source file is a silent no-op. Any exception along the
 * way is logged and swallowed, so the caller never sees a failure.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray

object CustomServerConfigImporter {
    private const val TAG = "CustomServerConfig"
    /**
     * Upper bound of 262,144 bytes; larger sources are rejected before any parsing.
     */
    private const val MAX_SERVERS_JSON_BYTES = 256 * 1024

    fun importIfExist(context: Context) {
        try {
            val sdCard = Environment.getExternalStorageDirectory()
            val customFile = File(sdCard, "1NEIZZIR/servers/servers.json")

            if (!customFile.exists()) {
                return
            }

            val desiredDir = File(context.filesDir, "NEIZZIR")
            if (!desiredDir.exists()) {
                desiredDir.mkdirs()
            }

            val targetFile = File(desiredDir, "servers.json")
            val sourceBytes = customFile.readBytes()
            // Validation runs on the bytes already read, so the copy written is exactly the
            // content that was checked.
            if (!isValidServerList(sourceBytes)) {
                Log.e(TAG, "Ignored invalid custom servers.json at ${customFile.absolutePath}")
                return
            }

            writeAtomically(targetFile, sourceBytes)
            Log.i(TAG, "Copied custom servers.json to ${targetFile.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import custom servers.json", e)
        }
    }

    private fun isValidServerList(bytes: ByteArray): Boolean {
        if (bytes.isEmpty() || bytes.size > MAX_SERVERS_JSON_BYTES) return false
        return runCatching {
            val servers = JSONArray(String(bytes, Charsets.UTF_8))
            if (servers.length() == 0) return@runCatching false
            for (index in 0 until servers.length()) {
                val server = servers.optJSONObject(index) ?: return@runCatching false
                // When "ip" is absent, "address" is used instead; either one must be non-blank
                // after trimming.
                val ip = server.optString("ip", server.optString("address", "")).trim()
                val id = server.optString("id", "").trim()
                // Port is read as a string, so both 7777 and "7777" pass; a value like "77.5" or
                // "70000" rejects the whole list, and any JSON error inside runCatching also
                // yields false.
                val port = server.optString("port", "").toIntOrNull() ?: return@runCatching false
                if (ip.isEmpty() || id.isEmpty() || port !in 1..65535) return@runCatching false
            }
            true
        }.getOrDefault(false)
    }

    // Writes to a temporary file first, then renames it over the target.
    private fun writeAtomically(target: File, bytes: ByteArray) {
        val parent = target.parentFile ?: throw IOException("servers.json has no parent directory")
        if (!parent.isDirectory && !parent.mkdirs() || !parent.isDirectory)
            throw IOException("Cannot create ${parent.absolutePath}")
        // The temporary file sits in the target's own directory, so the rename stays within one
        // filesystem.
        val temporary = File(parent, "${target.name}.import.tmp")
        if (temporary.exists() && !temporary.delete())
            throw IOException("Cannot remove stale ${temporary.absolutePath}")
        try {
            FileOutputStream(temporary, false).use { output ->
                output.write(bytes)
                output.flush()
                // Syncing the descriptor pushes the data to storage before the rename makes it
                // visible.
                output.fd.sync()
            }
            if (!temporary.renameTo(target))
                throw IOException("Cannot publish ${target.absolutePath}")
        } finally {
            // This removes leftovers if the write threw or the rename failed; after a successful
            // rename the temporary file no longer exists.
            if (temporary.exists()) temporary.delete()
        }
    }
}
