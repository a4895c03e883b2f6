/*
 * Checks BpcArchiveRepository against a .bpc zip built with zip4j in the app's external textures
 * folder. Scanning finds the archive and listing finds its one BTX entry. Exporting as PNG keeps
 * the pixels. Replacing the entry with a PNG stores it converted back to BTX, while a backup zip
 * keeps the original entry bytes.
 */
package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveRepository
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcExportFormat
import java.io.File
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BpcArchiveToolTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a one-row PNG from ARGB ints, writing R, G, B, A per pixel. Index it/4 picks the
     * pixel and it%4 the channel, so 0xFF112233 gives 0x11, 0x22, 0x33, 0xFF.
     */
    private fun png(vararg argb: Int) = BtxPngConverter.encodePng(BtxPngConverter.Image(argb.size, 1,
        ByteArray(argb.size * 4) { val c = argb[it / 4]; (when (it % 4) { 0 -> c shr 16; 1 -> c shr 8; 2 -> c; else -> c ushr 24 }).toByte() }))

    @Test
    fun listsExportsAndReplacesTexturesOfAnArchive() {
        val textures = File(context.getExternalFilesDir("textures"), "gui.bpc")
        // Two pixels, one opaque and one with alpha 0x80, so the round trips below also have to
        // carry alpha.
        val stock = File(context.cacheDir, "radar01.btx").apply { writeBytes(BtxPngConverter.pngToBtx(png(0xFF112233.toInt(), 0x80FFFFFF.toInt()))) }
        ZipFile(textures).use { it.addFile(stock) }
        val repository = BpcArchiveRepository(context)

        val archive = repository.scanArchives().single()
        val entry = repository.listTextureEntries(archive).single()
        assertEquals("radar01.btx", entry.archivePath)

        val export = repository.buildEntryExport(archive, entry, BpcExportFormat.PNG)
        assertEquals("radar01.png", export.relativePath)
        // Compared as decoded RGBA, so only the pixels have to survive the BTX to PNG export, not
        // any particular byte layout.
        assertArrayEquals(BtxPngConverter.decodeBtx(stock.readBytes()).rgba, BtxPngConverter.decodePng(export.bytes).rgba)

        val replacement = png(0xFF00FF00.toInt(), 0xFF0000FF.toInt())
        // The entry keeps its archive path even though the upload is named new.png. readEntryBytes
        // returns BTX that decodes to the replacement's pixels.
        repository.replaceEntry(archive, entry.archivePath, "new.png", replacement)
        assertArrayEquals(BtxPngConverter.decodePng(replacement).rgba,
            BtxPngConverter.decodeBtx(repository.readEntryBytes(archive, entry.archivePath)).rgba)
        val backup = repository.backupFileFor(archive)
        assertTrue(backup.isFile)
        // The backup is itself a zip whose radar01.btx holds the untouched original bytes.
        assertArrayEquals(stock.readBytes(), ZipFile(backup).use { zip -> zip.getInputStream(zip.getFileHeader("radar01.btx")).readBytes() })
    }
}
