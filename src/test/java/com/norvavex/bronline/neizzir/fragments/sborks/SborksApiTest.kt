/*
 * Tests SborksApi and FileUtils against a stub server rooted in a fresh temp directory. Its
 * download2 folder holds an Alpha build with a settings.cfg link and a 100,000-byte handling.cfg.
 * setUp starts the stub and points NetworkRuntime at it, and tearDown stops it, clears the
 * property and deletes the directory. The tests cover three things: the subscription check turning
 * true once BuildsRoutes subscribes the key, download progress adding up to the file size, and
 * moveEntries refusing a file shorter than expected.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.network.SborksApi
import com.norvavex.bronline.neizzir.fragments.sborks.util.FileUtils
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BuildsRoutes
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SborksApiTest {
    private lateinit var root: File
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        root = kotlin.io.path.createTempDirectory("builds").toFile()
        File(root, "download2/Alpha/NEIZZIR").mkdirs()
        // checkSubscription is expected to return this link when it refuses.
        File(root, "download2/Alpha/NEIZZIR/settings.cfg").writeText("telegram_link=https://t.me/alpha\n")
        File(root, "download2/Alpha/data").mkdirs()
        // 100,000 bytes, so progress arrives in several chunks whose sum is checked.
        File(root, "download2/Alpha/data/handling.cfg").writeText("x".repeat(100_000))
        server = StubServer.start(root, 0)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        NetworkRuntime.initialize(app)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        root.deleteRecursively()
    }

    @Test
    fun subscriptionIsRefusedUntilTheKeyIsSubscribed() = runBlocking {
        val refused = SborksApi.checkSubscription("Alpha", "KEY-1", "")
        assertFalse(refused.getBoolean("is_subscribed"))
        assertEquals("https://t.me/alpha", refused.getString("telegram_link"))

        BuildsRoutes.subscribe("KEY-1")
        assertTrue(SborksApi.checkSubscription("Alpha", "KEY-1", "").getBoolean("is_subscribed"))
    }

    @Test
    fun downloadReportsTheBytesItReads() = runBlocking {
        val out = File(app.cacheDir, "sborks2/Alpha/data/handling.cfg")
        var reported = 0L
        // The callback adds up every chunk, and the total must equal the full 100,000 bytes.
        SborksApi.downloadFileTo("Alpha/data/handling.cfg", out, 100_000L) { reported += it }
        assertEquals(100_000L, reported)
        // Only the finished file may remain in the folder, with no partial or temporary file
        // beside it.
        assertEquals(listOf("handling.cfg"), out.parentFile!!.list()!!.toList())
    }

    @Test
    fun moveRefusesAnIncompleteDownload() {
        val src = File(app.cacheDir, "sborks2/Beta").apply { mkdirs() }
        val file = File(src, "a.txt").apply { writeText("be") }
        val dest = File(app.cacheDir, "sborks/Beta")
        assertThrows(IOException::class.java) {
            // a.txt holds 2 bytes against the 4L given with it, so the move must throw and must
            // not create dest.
            FileUtils.moveEntries(listOf(Triple("Beta/a.txt", file, 4L)), src, dest)
        }
        assertFalse(dest.exists())
    }
}
