package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.activities.main.util.CustomInstaller
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomFile
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomRemoteInstallTest {
    private val fixture = CustomFixture()

    @After
    fun tearDown() = fixture.close()

    @Test
    fun scopeFromTheServerIsInstalledIntoTheActiveGeneration() {
        val scope = fixture.btx("siteM16.btx", 0xFFFF0000.toInt()).readBytes()
        fixture.serve("scopes/7/siteM16.btx", scope)
        fixture.serve("scopes/7/preview.pngg", ByteArray(8))
        var files: List<RemoteCustomFile>? = null
        fixture.loader.fetchIndex("scopes") { files = it }
        fixture.await { files != null }
        val item: RemoteCustomItem = RemoteCustomItem.fromFiles("scopes", files!!).single()
        assertEquals(listOf("scopes/7/siteM16.btx"), item.installPaths.map { it.path })

        var downloaded: Boolean? = null
        fixture.loader.downloadItem(item, { _, _ -> }, { downloaded = it })
        fixture.await { downloaded != null }
        val folder = File(fixture.game.parentFile, "Custom/scopes/7")
        val result = CustomInstaller.installScope(fixture.context, folder)
        assertEquals(CustomInstaller.Result.Success("✓ Прицел установлен"), result)
        assertArrayEquals(scope, File(fixture.active(), ".layers/scopes/textures/sitem16.btx").readBytes())
    }
}
