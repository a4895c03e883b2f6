/*
 * Drives UmbrellaManager.beforeGame end to end against a local StubServer. The test seeds an
 * Android ID, a saved launcher key and an installed fps module, then publishes a build through
 * UmbrellaRoutes. It checks three things: the build is stored under a path keyed by launcher
 * version, build version and SHA-256; the module copy is mapped into the process; and a build
 * whose bytes do not match its published hash is refused and never stored. The stub address is
 * passed through a system property that tearDown clears, together with the router's cooldown map,
 * so later tests in the process start clean.
 */
package com.norvavex.bronline.neizzir.bridges

import android.content.Context
import android.provider.Settings
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.activities.main.updates.readLocalLauncherVersionText
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.norvavex.bronline.neizzir.umbrella.UmbrellaManager
import com.norvavex.bronline.neizzir.umbrella.UmbrellaPolicy
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import stubs.UmbrellaRoutes

@RunWith(RobolectricTestRunner::class)
class UmbrellaBeforeGameTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val root = kotlin.io.path.createTempDirectory("umbrella").toFile()
    /**
     * The server serves files from root, so tearDown stops it before deleting that folder.
     */
    private val server = StubServer.start(root, 0)
    /** A small shared library built for the tests (the stand-in of wndecryptor). */
    private val library = File(System.getProperty("java.library.path"), "libwndecryptor.so")

    @After
    fun tearDown() {
        // The altered build puts the content server's endpoints on cooldown in the shared router.
        NetworkRuntime.router.javaClass.getDeclaredField("failedUntil").apply { isAccessible = true }
            .let { (it.get(NetworkRuntime.router) as MutableMap<*, *>).clear() }
        server.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        root.deleteRecursively()
    }

    /**
     * Reports whether the file is mapped into this process by searching /proc/self/maps for its
     * absolute path. A library loaded by the dynamic linker appears there, so loading is checked
     * without asking UmbrellaManager.
     */
    private fun loaded(file: File) = File("/proc/self/maps").readText().contains(file.absolutePath)

    @Test
    fun beforeGameDownloadsAndVerifiesTheBuildLoadsModulesAndRefusesAnAlteredBuild() = runBlocking {
        // Set first, so every network call that follows resolves the content server to the stub.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        KolsonLibrary.loadKolsonLibrary(context)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The key saved under MyPreferences/key is the same one UmbrellaRoutes.allow admits below.
        context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("key", "ABCDEFGHJKLM").commit()
        // An installed module lives under Custom/modules/<name>/<abi>/ beside the external files
        // folder, with info.json one level above the abi folder. The test library is copied in as
        // libfps.so.
        val module = File(context.getExternalFilesDir(null)!!.parentFile, "Custom/modules/fps/arm64/libfps.so")
        module.parentFile!!.mkdirs()
        library.copyTo(module)
        File(module.parentFile!!.parentFile, "info.json").writeText("{\"version\":\"1.0\"}")
        val launcher = readLocalLauncherVersionText(context)
        // Published for the launcher version the app itself reports, so the manager's lookup finds
        // it; build version 1.0 and the library bytes form the content.
        UmbrellaRoutes.publish(server, launcher, "1.0", library.readBytes())

        UmbrellaRoutes.allow("ABCDEFGHJKLM")
        UmbrellaManager.setEnabled(context, true)
        assertTrue(UmbrellaManager.enabled(context))

        // beforeGame returns true here even though the build ends up unloaded, and below even when
        // the download is refused. The result alone does not show success; the state message does.
        assertTrue(UmbrellaManager.beforeGame(context))
        val sha = UmbrellaPolicy.sha256(library)
        // Downloaded builds land at
        // filesDir/umbrella/<launcher>/<version>/<sha256>/libumbrella.so, so each distinct content
        // gets its own folder.
        val build = File(context.filesDir, "umbrella/$launcher/1.0/$sha/libumbrella.so")
        assertEquals(sha, UmbrellaPolicy.sha256(build))
        // Modules are copied to filesDir/Modules/arm64/<sha256 of the module>/ before loading, and
        // that copy, not the file under Custom, is the one mapped.
        val copy = File(context.filesDir, "Modules/arm64/${UmbrellaPolicy.sha256(module)}/libfps.so")
        assertTrue(loaded(copy))
        // The kolson stand-in approves no optional library, so the verified build is not loaded.
        assertFalse(UmbrellaManager.isLoaded)
        assertEquals("Защита не разрешила эту сборку Umbrella. Подождите публикации обновления", UmbrellaManager.state.value.message)

        // A new build whose served file differs from the published hash is refused.
        val altered = library.readBytes().also { it[it.size - 1]++ }
        // The last byte is incremented, which changes the hash but keeps the size. publish returns
        // the served file, which is then overwritten with the original bytes: the published hash
        // belongs to altered while the download delivers library.
        UmbrellaRoutes.publish(server, launcher, "1.0", altered).writeBytes(library.readBytes())
        assertTrue(UmbrellaManager.beforeGame(context))
        assertEquals("Не удалось скачать и проверить Umbrella. Повторите попытку", UmbrellaManager.state.value.message)
        // The hash is computed here as lowercase hex to name the folder the refused build would
        // have used, which must stay absent.
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(altered).joinToString("") { "%02x".format(it) }
        assertFalse(File(context.filesDir, "umbrella/$launcher/1.0/$digest/libumbrella.so").exists())
    }
}
