/*
 * Replaces the weapon.json entry inside a zip archive with the given bytes, then confirms the
 * write by reading the entry back. The archive's parent folder is created first. zip4j opens the
 * archive, drops any existing weapon.json and adds the new bytes with DEFLATE at normal level. A
 * second open compares the stored entry with the input byte for byte and throws IOException if it
 * is missing or differs.
 */
package com.norvavex.bronline.neizzir.activities.main.game

import java.io.File
import java.io.IOException
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod

object WeaponArchive {
    fun replace(archive: File, weaponBytes: ByteArray) {
        val parent = archive.absoluteFile.parentFile
            ?: throw IOException("У архива оружия отсутствует родительская папка")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IOException("Не удалось создать папку архива оружия: $parent")
        }
        ZipFile(archive).use { zip ->
            if (zip.getFileHeader("weapon.json") != null) zip.removeFile("weapon.json")
            val parameters = ZipParameters().apply {
                compressionMethod = CompressionMethod.DEFLATE
                compressionLevel = CompressionLevel.NORMAL
                fileNameInZip = "weapon.json"
            }
            weaponBytes.inputStream().use { zip.addStream(it, parameters) }
        }
        // Заново открываем архив и сверяем записанный weapon.json с исходными байтами.
        ZipFile(archive).use { zip ->
            val header = zip.getFileHeader("weapon.json")
                ?: throw IOException("weapon.json не найден после записи в архив")
            val archivedBytes = zip.getInputStream(header).use { it.readBytes() }
            if (!weaponBytes.contentEquals(archivedBytes)) {
                throw IOException("Проверка weapon.json в архиве не пройдена")
            }
        }
    }
}
