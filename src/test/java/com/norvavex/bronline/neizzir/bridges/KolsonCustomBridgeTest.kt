/*
 * Checks that KolsonCustomBridge.execute applies one custom item built from files served by
 * CustomFixture, and that a later failing item leaves the applied build active. The test loads the
 * library, initializes the bridge and binds it, then polls the phase in nativeStatus until it is
 * complete or failed. tearDown closes the fixture and resets the private bound flag by reflection.
 */
package com.norvavex.bronline.neizzir.bridges

import com.norvavex.bronline.neizzir.KolsonCustomBridge
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.custom.CustomFixture
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KolsonCustomBridgeTest {
    private val fixture = CustomFixture()

    @After
    fun tearDown() {
        fixture.close()
        // The library stand-in binds nothing by itself: later tests start unbound.
        KolsonCustomBridge::class.java.getDeclaredField("bound").apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * Reads the phase field from the JSON that nativeStatus(0) returns.
     */
    private fun phase() = JSONObject(KolsonCustomBridge.nativeStatus(0)).getString("phase")

    /**
     * Builds an apply request as JSON bytes; request is the number passed along with it.
     */
    private fun execute(category: String, id: String, request: Long) = KolsonCustomBridge.execute(JSONObject()
        .put("category", category).put("id", id).put("action", "apply").toString().toByteArray(), request)

    @Test
    fun executeAppliesAnItemAndRollsBackOneThatFails() {
        KolsonLibrary.loadKolsonLibrary(fixture.context)
        KolsonCustomBridge.initialize(fixture.context)
        KolsonCustomBridge.bindNative() // what the library does on load
        val scope = fixture.btx("siteM16.btx", 0xFFFF0000.toInt()).readBytes()
        fixture.serve("scopes/7/siteM16.btx", scope)
        fixture.serve("anim/3/ped.ani", ByteArray(16) { 1 })

        assertTrue(execute("scopes", "7", 1))
        fixture.await { phase() == "complete" }
        val applied = fixture.active()
        // The served texture lands under .layers/scopes/textures, with its name in lower case.
        assertArrayEquals(scope, File(applied, ".layers/scopes/textures/sitem16.btx").readBytes())

        // The animation is refused by the library's check after the build was reserved: nothing is published.
        fixture.await { execute("anim", "3", 2) }
        val generations = applied.parentFile!!
        // Only one generation directory is left, so the failed build leaves nothing beside the
        // active one.
        fixture.await { phase() == "failed" && generations.list()!!.size == 1 }
        assertEquals(applied, fixture.active())
    }
}
