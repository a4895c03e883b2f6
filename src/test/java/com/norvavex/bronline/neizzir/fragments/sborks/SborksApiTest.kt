package com.norvavex.bronline.neizzir.fragments.sborks

import com.norvavex.bronline.neizzir.fragments.sborks.network.SborksApi
import com.norvavex.bronline.neizzir.fragments.sborks.storage.LikesStorage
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
        File(root, "download2/Alpha/NEIZZIR/settings.cfg").writeText("telegram_link=https://t.me/alpha\n")
        File(root, "download2/Alpha/data").mkdirs()
        File(root, "download2/Alpha/data/handling.cfg").writeText("x".repeat(100_000))
        File(root, "download2/Beta/data").mkdirs()
        File(root, "download2/Beta/data/a.txt").writeText("beta")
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
    fun listsBuildsWithTheirCounts() = runBlocking {
        val json = SborksApi.listFolders()
        val names = (0 until json.length()).map { json.getJSONObject(it).getString("folder_name") }.sorted()
        assertEquals(listOf("Alpha", "Beta"), names)

        SborksApi.addDownload("Alpha", "device-1")
        SborksApi.addDownload("Alpha", "device-2")
        SborksApi.like("Beta", "device-1")
        val (likes, downloads, isNew) = SborksApi.batchStats(names).getValue("Alpha")
        assertEquals(0, likes)
        assertEquals(2, downloads)
        assertTrue(isNew)
        assertEquals(1, SborksApi.batchStats(names).getValue("Beta").first)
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
    fun downloadsEveryFileAndMovesTheBuildIntoSborks() = runBlocking {
        val parent = FileUtils.externalFilesParent(app)!!
        val sborks2 = File(parent, "sborks2")
        val files = SborksApi.listFilesInFolder("Alpha")
        val entries = (0 until files.length()).map {
            val name = files.getJSONObject(it).getString("file_name")
            Triple(name, File(sborks2, name), files.getJSONObject(it).getLong("size"))
        }
        var reported = 0L
        for ((name, out, size) in entries) SborksApi.downloadFileTo(name, out, size) { reported += it }
        assertEquals(entries.sumOf { it.third }, reported)

        val dest = File(parent, "sborks/Alpha")
        FileUtils.moveEntries(entries, File(sborks2, "Alpha"), dest)
        assertEquals(100_000L, File(dest, "data/handling.cfg").length())
        assertEquals(listOf("handling.cfg"), File(dest, "data").list()!!.toList())
    }

    @Test
    fun moveRefusesAnIncompleteDownload() {
        val src = File(app.cacheDir, "sborks2/Beta").apply { mkdirs() }
        val file = File(src, "a.txt").apply { writeText("be") }
        val dest = File(app.cacheDir, "sborks/Beta")
        assertThrows(IOException::class.java) {
            FileUtils.moveEntries(listOf(Triple("Beta/a.txt", file, 4L)), src, dest)
        }
        assertFalse(dest.exists())
    }

    @Test
    fun likesAreKeptPerFolder() {
        LikesStorage.setLiked(app, "Alpha", true)
        LikesStorage.setLiked(app, "Beta", true)
        LikesStorage.setLiked(app, "Beta", false)
        assertEquals(setOf("Alpha"), LikesStorage.getLiked(app))
    }
}
