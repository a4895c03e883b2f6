/*
 * Reads and rewrites the HUD XAML entry inside a ZIP-format gui.bpc archive through zip4j, and
 * copies or hashes the whole archive file. Reads and replacements first call validate, which
 * requires the file to exist, be a valid ZIP and hold the entry. Each call then opens a fresh
 * ZipFile on the same path, so no archive state is kept between calls.
 */
package com.norvavex.bronline.neizzir.gui.editor

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipParameters

class GuiBpcRepository(private val guiFile: File) {
    constructor(context: Context) : this(File(context.getExternalFilesDir(null), GUI_BPC_NAME))

    fun file(): File = guiFile
    fun exists(): Boolean = guiFile.isFile

    fun validate() {
        check(guiFile.isFile) { "Не найден gui.bpc: ${guiFile.absolutePath}" }
        val zipFile = ZipFile(guiFile)
        check(zipFile.isValidZipFile) { "gui.bpc поврежден или не является ZIP/BPC архивом." }
        // Used only for its exception, which turns a missing entry into a validation failure.
        findHeader(zipFile, HUD_XAML_ENTRY)
    }

    fun readHudXaml(): String {
        validate()
        val zipFile = ZipFile(guiFile)
        val header = findHeader(zipFile, HUD_XAML_ENTRY)
        return zipFile.getInputStream(header).use { input -> input.readBytes().toString(Charsets.UTF_8) }
    }

    fun replaceHudXaml(xaml: String) {
        validate()
        val zipFile = ZipFile(guiFile)
        val header = findHeader(zipFile, HUD_XAML_ENTRY)
        // The old entry is removed before the new one is added under the constant name, so an
        // existing "hud/newhud.xaml" becomes "Hud/NewHud.xaml".
        zipFile.removeFile(header)
        val parameters = ZipParameters().apply { fileNameInZip = HUD_XAML_ENTRY }
        ByteArrayInputStream(xaml.toByteArray(Charsets.UTF_8)).use { input -> zipFile.addStream(input, parameters) }
    }

    fun backupTo(directory: File): File {
        check(guiFile.isFile) { "Не найден gui.bpc для backup." }
        directory.mkdirs()
        val backup = File(directory, GUI_BPC_NAME)
        guiFile.copyTo(backup, overwrite = true)
        return backup
    }

    fun restoreFrom(backup: File) {
        // A missing backup is a silent no-op and leaves the current archive untouched.
        if (!backup.isFile) return
        guiFile.parentFile?.mkdirs()
        backup.copyTo(guiFile, overwrite = true)
    }

    fun sha256OrEmpty(): String = if (guiFile.isFile) sha256(guiFile) else ""

    /**
     * Matching ignores case, and the first matching header wins.
     */
    private fun findHeader(zipFile: ZipFile, entryName: String): FileHeader {
        return zipFile.fileHeaders.firstOrNull { header ->
            header.fileName.equals(entryName, ignoreCase = true)
        } ?: throw ZipException("Entry не найден в gui.bpc: $entryName")
    }

    companion object {
        const val GUI_BPC_NAME = "gui.bpc"
        const val HUD_XAML_ENTRY = "Hud/NewHud.xaml"

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
