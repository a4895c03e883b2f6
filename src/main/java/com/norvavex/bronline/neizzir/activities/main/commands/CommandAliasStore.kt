/*
 * Reads and writes an alias table as a flat JSON object of stock name to custom name. load builds
 * a CommandAliasTable from the string entries, and save writes the table's custom map through a
 * temporary file beside the target, creating the directory first if needed.
 */
package com.norvavex.bronline.neizzir.activities.main.commands

import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads and saves custom command aliases as a JSON object of stock name to alias.
 */
class CommandAliasStore(
    private val file: File,
) {
    fun load(): CommandAliasTable {
        // A missing, unreadable or malformed file gives an empty table instead of an error.
        val values = runCatching { JSONObject(file.readText()) }
            .getOrNull()
            ?: return CommandAliasTable()

        return CommandAliasTable(
            buildMap {
                // Non-string values are skipped, and the table constructor may still drop entries
                // that rename rejects.
                values.keys().forEach { stock ->
                    (values.opt(stock) as? String)?.let { set(stock, it) }
                }
            },
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun save(table: CommandAliasTable) {
        val directory = file.absoluteFile.parentFile
            ?: throw IOException("No parent: $file")
        if (!directory.isDirectory) {
            if (!directory.mkdirs()) throw IOException("Cannot create $directory")
        }

        val values = JSONObject()
        table.custom.forEach { (stock, name) -> values.put(stock, name) }

        val temporary = File(directory, "${file.name}.tmp")
        try {
            // Write to a temporary file first, then move it over the target.
            temporary.writeText(
                values.toString(4).replace("\\/", "/"),
                Charsets.UTF_8,
            )
            // If the first rename fails, for example because the target exists, the old file is
            // deleted and the rename is tried once more.
            if (!temporary.renameTo(file)) {
                file.delete()
                if (!temporary.renameTo(file)) throw IOException("Cannot replace $file")
            }
        } finally {
            // After a successful rename there is nothing left to delete; after a failure this
            // removes the leftover temporary file.
            temporary.delete()
        }
    }

    companion object {
        fun inFilesDir(filesDir: File): CommandAliasStore =
            CommandAliasStore(File(filesDir, "NEIZZIR/command_aliases.json"))
    }
}
