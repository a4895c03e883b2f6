package com.norvavex.bronline.neizzir.activities.main.settings

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object IniFile {

    @Synchronized
    fun read(file: File): IniDocument =
        IniDocument(if (file.exists()) file.readText(Charsets.UTF_8) else "")

    @Synchronized
    fun update(file: File, edit: (IniDocument) -> Unit) {
        val original = if (file.exists()) file.readText(Charsets.UTF_8) else ""
        val document = IniDocument(original)
        edit(document)
        val updated = document.serialize()
        if (updated == original) return

        val target = file.absoluteFile
        val directory = target.parentFile ?: throw IOException("INI file has no parent: $file")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create INI directory: $directory")
        }

        val temporary = File.createTempFile("ini-", ".tmp", directory)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(updated.toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }

            replaceAtomically(temporary, target)
        } finally {
            temporary.delete()
        }
    }

    private fun replaceAtomically(source: File, target: File) {
        if (isWindows) {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } else if (!source.renameTo(target)) {
            throw IOException("Cannot replace INI file: $target")
        }
    }

    private val isWindows: Boolean
        get() = System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)
}
