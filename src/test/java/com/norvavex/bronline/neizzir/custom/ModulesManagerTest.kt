/*
 * Walks one module through ModulesManager. It is listed from the server and reported
 * NOT_INSTALLED, then downloaded into Custom/modules/3. It is reported INSTALLED_SAME while the
 * server's info.json version equals the app's, and INCOMPATIBLE once the served version changes.
 * Finally it is deleted. Every manager call answers through a callback, so each is followed by
 * fixture.await.
 */
package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.fragments.custom.manager.ModulesManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.ModulesManager.ModuleStatus
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesManagerTest {
    private val fixture = CustomFixture()
    /**
     * Initialized after fixture, so NetworkRuntime is already initialized when apiClient is read.
     */
    private val manager = ModulesManager(fixture.context, NetworkRuntime.apiClient)
    /** The app's versionName in the manifest. */
    private val version = "1.0"

    @After
    fun tearDown() = fixture.close()

    /**
     * Asks afresh on each call, so a changed info.json on the server shows in the next status.
     */
    private fun status(): ModuleStatus {
        var status: ModuleStatus? = null
        manager.getModuleStatus("3") { status = it }
        fixture.await { status != null }
        return status!!
    }

    @Test
    fun moduleInstallsShowsItsStatusAndDeletes() {
        fixture.serve("modules/3/info.json", """{"version":"$version"}""".toByteArray())
        // The library is filler bytes; only its presence under arm64/ is checked.
        fixture.serve("modules/3/arm64/libfps.so", ByteArray(32) { 7 })
        var ids: List<String>? = null
        manager.fetchModuleList(fixture.context.cacheDir) { ids = it }
        fixture.await { ids != null }
        assertEquals(listOf("3"), ids)
        assertEquals(ModuleStatus.NOT_INSTALLED, status())

        var done = false
        manager.downloadModule("3") { done = true }
        fixture.await { done }
        val module = File(fixture.game.parentFile, "Custom/modules/3")
        assertTrue(File(module, "arm64/libfps.so").isFile)
        assertEquals(ModuleStatus.INSTALLED_SAME, status())

        // The served version 1.0-next no longer equals versionName 1.0, which turns the installed
        // module INCOMPATIBLE.
        fixture.serve("modules/3/info.json", """{"version":"$version-next"}""".toByteArray())
        assertEquals(ModuleStatus.INCOMPATIBLE, status())

        // done is reset so the wait below ends only on the delete's own callback.
        done = false
        manager.deleteModule("3") { done = true }
        fixture.await { done }
        assertFalse(module.exists())
    }
}
