/*
 * Runs server items through TabContentLoader and CustomInstaller. downloadOnly fetches a
 * category's index, builds its single item, downloads it into Custom/<category>/<id> beside the
 * external files folder and returns that folder. install then passes the folder to the category's
 * installer and compares the result. Installed files are read back from the active generation. One
 * case removes the file between index and download, and one installs a gun sound through
 * CustomOperations, which fetches the item itself.
 */
package com.norvavex.bronline.neizzir.custom

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomInstaller
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomFile
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import com.norvavex.bronline.neizzir.activities.main.util.CustomOperations
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Items of the content server: index, download into Custom/<category>/<id>, install into the
// active generation. (Animations also pass the client library's check.)
@RunWith(RobolectricTestRunner::class)
class CustomRemoteInstallTest {
    private val fixture = CustomFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * Both loader calls answer through callbacks, so each one is followed by await, and progress
     * is ignored. Fails unless the index yields exactly one item and the download reports true.
     */
    private fun downloadOnly(category: String): File {
        var files: List<RemoteCustomFile>? = null
        fixture.loader.fetchIndex(category) { files = it }
        fixture.await { files != null }
        val item: RemoteCustomItem = RemoteCustomItem.fromFiles(category, files!!).single()
        var downloaded: Boolean? = null
        fixture.loader.downloadItem(item, { _, _ -> }, { downloaded = it })
        fixture.await { downloaded != null }
        assertEquals(true, downloaded)
        return File(fixture.game.parentFile, "Custom/$category/${item.id}")
    }

    /**
     * Compares against Result.Success(message) by equality, so an Error or a different message
     * fails with both values shown.
     */
    private fun install(category: String, installer: (Context, File) -> CustomInstaller.Result, message: String) =
        assertEquals(CustomInstaller.Result.Success(message), installer(fixture.context, downloadOnly(category)))

    /**
     * Reads a file under .layers in the active generation; throws if it is absent.
     */
    private fun layer(path: String) = File(fixture.active(), ".layers/$path").readBytes()

    @Test
    fun itemsOfEachKindInstallFromTheServer() {
        val scope = fixture.btx("siteM16.btx", 0xFFFF0000.toInt()).readBytes()
        fixture.serve("scopes/7/siteM16.btx", scope)
        // The preview is served alongside but not installed. Only siteM16.btx reaches the layer,
        // as sitem16.btx, matching the stock name in the fixture's zip.
        fixture.serve("scopes/7/preview.pngg", ByteArray(8))
        install("scopes", CustomInstaller::installScope, "✓ Прицел установлен")
        assertArrayEquals(scope, layer("scopes/textures/sitem16.btx"))

        fixture.serve("blood/2/bloodsplat2.btx", scope)
        // The item also carries particle.cfg; only the texture is checked here.
        fixture.serve("blood/2/particle.cfg", "blood 1\n".toByteArray())
        install("blood", CustomInstaller::installBlood, "✓ Кровь установлена")
        assertArrayEquals(scope, layer("blood/textures/bloodsplat2.btx"))

        // "shoot" is renamed "hud_shoot" in the new HUD (raw touchscreen.json): both get it.
        fixture.serve("buttons/4/shoot.btx", scope)
        install("buttons", CustomInstaller::installButtons, "✓ Кнопки установлены")
        assertArrayEquals(scope, layer("buttons/textures/hud_shoot.btx"))

        // Read relative to the working directory, which must be the module folder. The font lands
        // at fonts/arial.ttf, outside .layers.
        val font = File("src/main/res/font/montserrat_bold.ttf").readBytes()
        fixture.serve("fonts/1/arial.ttf", font)
        install("fonts", CustomInstaller::installFont, "✓ Шрифт установлен")
        assertArrayEquals(font, File(fixture.active(), "fonts/arial.ttf").readBytes())
    }

    @Test
    fun itemWhoseFileIsGoneIsNotInstalled() {
        // Served while the index is fetched, then deleted before the download, so the index lists
        // an item whose download fails.
        val file = fixture.serve("scopes/8/siteM16.btx", ByteArray(64) { 1 })
        var files: List<RemoteCustomFile>? = null
        fixture.loader.fetchIndex("scopes") { files = it }
        fixture.await { files != null }
        file.delete()
        var downloaded: Boolean? = null
        fixture.loader.downloadItem(RemoteCustomItem.fromFiles("scopes", files!!).single(), { _, _ -> }, { downloaded = it })
        fixture.await { downloaded != null }
        assertEquals(false, downloaded)
        val folder = File(fixture.game.parentFile, "Custom/scopes/8")
        // A failed download writes no .complete.json, and installScope on the partial folder names
        // the missing file.
        assertEquals(false, File(folder, ".complete.json").exists())
        assertEquals(CustomInstaller.Result.Error("siteM16.btx не найден"), CustomInstaller.installScope(fixture.context, folder))
    }

    @Test
    fun gunSoundFromTheServerFillsItsSlot() = runBlocking {
        // One second of 16-bit mono PCM at 8 kHz.
        val sound = java.nio.ByteBuffer.allocate(44 + 16_000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 16_000).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(16_000).array()
        // Built as the 44-byte WAV header. The RIFF size 36 + 16000 counts everything after the
        // first 8 bytes, the byte rate 16000 = 8000 samples × 2 bytes, and the block align is 2.
        // The samples are zeros.
        fixture.serve("genrl/5/sound_021.wav", sound)
        CustomOperations.install(fixture.context, JSONObject().put("category", "genrl").put("id", "5").put("action", "apply"))
        // Stored byte for byte, header included, under NEIZZIR/GENRL/Bank_006 of the active
        // generation.
        assertArrayEquals(sound, File(fixture.active(), "NEIZZIR/GENRL/Bank_006/sound_021.wav").readBytes())
    }
}
