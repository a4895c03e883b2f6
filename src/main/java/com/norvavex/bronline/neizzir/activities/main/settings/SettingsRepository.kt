/*
 * Reads and writes INI settings files: every read parses the file with IniFile.read, and every
 * write runs an edit lambda through IniFile.update. Int, Float and Boolean overloads turn values
 * into strings and pass them to the string writers, and the Float overloads reject NaN and
 * infinity first. Key-only methods go through SettingsDefaults, while section-and-key methods go
 * straight to the parsed document. The config file path comes from the app's external files
 * directory.
 */
package com.norvavex.bronline.neizzir.activities.main.settings

import android.content.Context
import java.io.File

class SettingsRepository(
    private val ctx: Context
) {

    fun createSettingsFile(file: File) {
        IniFile.update(file) { document ->
            SettingsDefaults.mergeSettings(document)
        }
    }

    fun readMenuCommand(file: File): String {
        // Strips surrounding quotes and whitespace; falls back to the default when nothing is left.
        val raw = readString(file, "menu", "szMenuCMD")?.removeSurrounding(
            "\""
        )?.trim().orEmpty()
        // A missing key becomes "" through orEmpty, and a quoted blank value also ends up empty:
        // "\"  \"" loses its quotes, then trims to "". Both cases return "/neiz".
        return raw.ifEmpty { DEFAULT_MENU_COMMAND }
    }

    fun writeMenuCommand(file: File, command: String) {
        // If the file is missing, it is first filled by SettingsDefaults.mergeSettings, so the
        // menu key is added to that content rather than to an empty file.
        if (!file.exists()) {
            createSettingsFile(file)
        }
        writeValue(file, "menu", "szMenuCMD", command)
    }
    fun readKeyValue(file: File, key: String): Int {
        val document = IniFile.read(file)
        return SettingsDefaults.readSettingInt(document, key)
    }


    fun writeKeyValue(file: File, key: String, value: Boolean) {
        // Booleans are stored as "1" or "0", so readKeyValue reads them back as Int 1 or 0.
        val numeric = if (value) "1" else "0"
        writeSetting(file, key, numeric)
    }

    fun writeKeyValue(file: File, key: String, value: Int) {
        writeSetting(file, key, value.toString())
    }

    fun writeKeyValue(file: File, key: String, value: Float) {
        // Throws IllegalArgumentException for NaN or infinity, so those strings are never written.
        require(value.isFinite())
        writeSetting(file, key, value.toString())
    }

    private fun writeSetting(file: File, key: String, value: String) {
        IniFile.update(file) { document ->
            SettingsDefaults.writeSetting(document, key, value)
        }
    }

    fun readString(file: File, section: String, key: String): String? {
        val document = IniFile.read(file)
        return document.readString(section, key)
    }

    fun readInt(
        file: File,
        section: String,
        key: String,
        defaultValue: Int = 0
    ): Int {
        val document = IniFile.read(file)
        return document.readInt(section, key, defaultValue)
    }

    fun readFloat(
        file: File,
        section: String,
        key: String,
        defaultValue: Float = 0.0f
    ): Float {
        val document = IniFile.read(file)

        return document.readFloat(section, key, defaultValue)
    }

    fun writeValue(file: File, section: String, key: String, value: String) {
        IniFile.update(file) { document ->
            document.writeValue(section, key, value)
        }
    }

    fun writeValue(file: File, section: String, key: String, value: Int) {
        writeValue(file, section, key, value.toString())
    }

    fun writeValue(file: File, section: String, key: String, value: Float) {
        require(value.isFinite())
        writeValue(file, section, key, value.toString())
    }

    fun getConfigFile(): File? {
        val externalDirectory = ctx.getExternalFilesDir(null)


        // The file sits beside the files directory, under its parent: parent/config/config.ini.
        // This is null when getExternalFilesDir returns null.
        return externalDirectory?.parentFile?.let { File(it, "config/config.ini") }
    }

    fun createConfigFile() {
        // Does nothing when no config path can be found.
        val file = getConfigFile() ?: return
        IniFile.update(file) { document ->
            SettingsDefaults.mergeConfig(document)
        }
    }

    companion object {
        const val DEFAULT_MENU_COMMAND = "/neiz"
    }


}
