/*
 * Tests the foliage, map and scope editors against a CustomFixture that supplies the Android
 * context, the game folder and the active folder whose .layers textures the editors write. Each
 * test runs one editor, then decodes the installed texture with BtxPngConverter and checks its
 * first pixel's RGBA bytes or compares it byte for byte with the stock texture. The fixture is
 * closed after every test.
 */
package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.activities.main.util.CustomInstaller
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.fragments.custom.manager.FoliageManager
import com.norvavex.bronline.neizzir.fragments.custom.map.MapRecolorer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Foliage and map recolouring from the stock textures, and the reset to stock.
@RunWith(RobolectricTestRunner::class)
class CustomEditorsInstallTest {
    /**
     * Shared by every test in the class.
     */
    private val fixture = CustomFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * Walks every file under active/.layers/<layer>/textures. The tests call single() on the
     * result, so an editor that leaves zero or several textures in that layer fails the test.
     */
    private fun layerTextures(layer: String) =
        File(fixture.active(), ".layers/$layer/textures").walkTopDown().filter { it.isFile }.toList()

    /**
     * Kotlin bytes are signed, so masking with 255 turns a stored 0x80 into 128 rather than -128.
     */
    private fun firstPixel(file: File) = BtxPngConverter.decodeBtx(file.readBytes()).rgba.take(4).map { it.toInt() and 255 }

    @Test
    fun foliageIsRecolouredAndMadeTransparent() = runBlocking {
        val manager = FoliageManager(fixture.context)
        // The ARGB int 0xFF00FF00 is opaque green, and the message reports one recoloured texture.
        assertEquals("Листва перекрашена: 1 текстур", manager.installColored(0xFF00FF00.toInt()).message)
        assertEquals(0xFF00FF00.toInt(), manager.selectedColor)
        // Grey 0x80 keeps its brightness in the chosen colour.
        assertEquals(listOf(0, 128, 0, 255), firstPixel(layerTextures("foliage").single()))

        manager.installTransparent()
        // The transparent install has to set the first pixel's alpha byte to 0.
        assertEquals(0, firstPixel(layerTextures("foliage").single())[3])
    }

    @Test
    fun mapTilesAreRecoloured() = runBlocking {
        // 0xFF0000FF is opaque blue, so the stock grey should come out as (0, 0, 128, 255).
        assertEquals("Карта перекрашена: 1 тайлов", MapRecolorer().recolor(fixture.context, 0xFF0000FF.toInt()).message)
        assertEquals(listOf(0, 0, 128, 255), firstPixel(layerTextures("map").single()))
    }

    @Test
    fun aStockFileAlteredSinceItWasPreparedIsPreparedAgain() = runBlocking {
        MapRecolorer().recolor(fixture.context, 0xFF0000FF.toInt())
        // The stock copy is kept beside the game folder, and the one non-hidden directory in it is
        // taken. The !! throws if that folder was never created.
        val stock = File(fixture.game.parentFile, "config/sborks-resources/stock").listFiles()!!.single { it.isDirectory && !it.name.startsWith(".") }
        // Appending changes the stock file after it was prepared, and the next recolour must still
        // report one tile.
        File(stock, "data/texdb.dat").appendText("x")
        assertEquals("Карта перекрашена: 1 тайлов", MapRecolorer().recolor(fixture.context, 0xFF0000FF.toInt()).message)
    }

    @Test
    fun scopeIsResetToStock() = runBlocking {
        val folder = File(fixture.context.cacheDir, "scope").apply { mkdirs() }
        // Installs a red siteM16.btx, so the reset below must really replace it.
        fixture.btx("siteM16.btx", 0xFFFF0000.toInt()).copyTo(File(folder, "siteM16.btx"))
        CustomInstaller.installScope(fixture.context, folder)
        CustomOperations.install(fixture.context, JSONObject().put("category", "scopes").put("action", "stock"))
        // After the "stock" action the scope texture must match the fixture's grey stock.btx
        // exactly.
        assertArrayEquals(fixture.btx("stock.btx", 0xFF808080.toInt()).readBytes(), layerTextures("scopes").single().readBytes())
    }
}
