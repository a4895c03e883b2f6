/*
 * Sets up what the Custom tests share: a temporary folder served by a StubServer, NetworkRuntime
 * pointed at it through a system property, and a stock texture zip of three grey BTX files in the
 * app's external files folder. Tests put item files on the server with serve, drive callback-based
 * loaders by pumping the main looper in await, and read results through active. close must run
 * after every test to stop the server, clear the property and delete the folder.
 */
package com.norvavex.bronline.neizzir.custom

import android.content.Context
import android.os.Looper
import com.norvavex.bronline.TestHost
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.fragments.custom.util.TabContentLoader
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The content server stand-in with a folder of items, and the game's stock textures. */
class CustomFixture {
    val context: Context = RuntimeEnvironment.getApplication()
    val root: File = kotlin.io.path.createTempDirectory("custom").toFile()
    val server: StubServer = StubServer.start(root, 0)
    val game: File = context.getExternalFilesDir(null)!!

    init {
        // The property goes in before initialize, so initialization already sees the stub's
        // address.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        NetworkRuntime.initialize(context)
        // The router outlives each test's application: the copies it kept for earlier tests go.
        TestHost.forgetRouterChecksums()
        // The stock texture database named by raw/texdb: radar tiles and foliage.
        val textures = File(game, "textures").apply { mkdirs() }
        // fileNameInZip keeps each entry's folder, such as maptiles/, while the source file in the
        // cache takes only the last segment. All three textures are opaque grey 0x808080.
        ZipFile(File(textures, "world.astc.zip")).use { zip ->
            listOf("maptiles/radar01.btx", "grass.btx", "sitem16.btx").forEach {
                zip.addFile(btx(it.substringAfter('/'), 0xFF808080.toInt()), ZipParameters().apply { fileNameInZip = it })
            }
        }
    }

    /**
     * Writes a 2×2 single-colour BTX to the cache under name and returns it. The 16 RGBA bytes are
     * built as in the PNG helper, encoded as PNG, then converted. A later call with the same name
     * overwrites the file.
     */
    fun btx(name: String, argb: Int): File = File(context.cacheDir, name).apply {
        val rgba = ByteArray(16) { (when (it % 4) { 0 -> argb shr 16; 1 -> argb shr 8; 2 -> argb; else -> argb ushr 24 }).toByte() }
        writeBytes(BtxPngConverter.pngToBtx(BtxPngConverter.encodePng(BtxPngConverter.Image(2, 2, rgba))))
    }

    /** Puts a file on the server as /api/fetch_file/<path>. */
    fun serve(path: String, bytes: ByteArray) = File(root, "api/fetch_file/$path").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Declared after init, so it is built only once NetworkRuntime is initialized and takes the
     * initialized router. Progress display is a no-op.
     */
    val loader = TabContentLoader(object : TabContentLoader.ProgressHolder {
        override fun showProgress(show: Boolean) {}
        override fun getContext() = context
    }, NetworkRuntime.router)

    /** Runs the main looper until [done] holds. */
    fun await(done: () -> Boolean) {
        // Robolectric's paused main looper runs posted work only when idled, so each pass idles it
        // and then sleeps to let background threads move on. After 20 seconds the check throws
        // "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The active generation's folder. */
    fun active(): File = CustomResourceStore(game.parentFile!!).active()!!

    fun close() {
        server.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        root.deleteRecursively()
    }
}
