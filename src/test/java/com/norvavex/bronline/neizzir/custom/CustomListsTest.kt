/*
 * Checks that each media tab manager builds its id list from the content server's files, one id
 * per item folder under its category. Each fetch answers through a callback, which ids turns into
 * a return value by pumping the main looper until the callback fires.
 */
package com.norvavex.bronline.neizzir.custom

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.neizzir.fragments.custom.manager.AccessoriesManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.GunPackManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.ModelsManager
import com.norvavex.bronline.neizzir.fragments.custom.manager.SkinPackManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The lists of the media tabs (GunPack, accessories, models, skins) come from the server.
@RunWith(RobolectricTestRunner::class)
class CustomListsTest {
    private val fixture = CustomFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * Accepts any fetch shaped as (cache folder, callback). await loops until ids is set, so a
     * callback that never comes fails after the fixture's timeout.
     */
    private fun ids(fetch: (java.io.File, (List<String>) -> Unit) -> Unit): List<String> {
        var ids: List<String>? = null
        fetch(fixture.context.cacheDir) { ids = it }
        fixture.await { ids != null }
        return ids!!
    }

    @Test
    fun eachListLoadsFromTheServer() {
        // Skins gets two items, 6 and 9, so the list must hold every item, expected in ascending
        // order.
        listOf("gunpuck/3/a.btx", "accessories/4/skin.mod", "models/5/car.mod", "skins/6/skin.mod", "skins/9/skin.mod")
            .forEach { fixture.serve(it, ByteArray(4)) }
        // SkinPackManager takes a Fragment, so one is attached with commitNow to an activity that
        // has been set up, before use.
        val fragment = Fragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(fragment, "custom").commitNow()

        val packs = GunPackManager(fixture.context)
        assertEquals(listOf("3"), ids(packs::fetchPackList))
        // After fetching, the pack manager keeps the full server paths of the files it saw.
        assertEquals(listOf("gunpuck/3/a.btx"), packs.getLatestFileList())
        assertEquals(listOf("4"), ids(AccessoriesManager(fixture.context)::fetchAccessoryList))
        assertEquals(listOf("5"), ids(ModelsManager(fixture.context)::fetchModelList))
        assertEquals(listOf("6", "9"), ids(SkinPackManager(fragment)::fetchSkinList))
    }
}
