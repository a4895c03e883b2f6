/*
 * Drives the NEIZZIR activity under Robolectric into the Custom tab and checks it through its
 * views. The chosen category and chip are saved to custom_prefs on pause. The first foliage item
 * puts a texture into the foliage layer. A category left mid-load fills its list after resume. A
 * download dialog closes on pause, and a later install still works. Each asynchronous step is
 * followed by fixture.await, and tearDown sends the shared NeizzirNavigator home so the next test
 * starts from the same tab.
 */
package com.norvavex.bronline.neizzir.custom

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.neizzir.fragments.custom.adapters.BloodAdapter
import com.norvavex.bronline.neizzir.fragments.custom.adapters.FoliageAdapter
import java.io.File
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.ui.NeizzirNavigator
import com.norvavex.bronline.neizzir.fragments.custom.ui.CustomSbFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The Custom tab from the launcher's start: a category card picks its first chip, and the choice
// is kept in custom_prefs when the tab is left.
@RunWith(RobolectricTestRunner::class)
class CustomTabTest {
    private val fixture = CustomFixture()

    /**
     * Kept so tearDown can send this test's activity home even when a test fails partway.
     */
    private var opened: NEIZZIR? = null

    @After
    fun tearDown() {
        // The navigator outlives the activity; leaving home lets the next test open this tab.
        NeizzirNavigator.home(opened)
        fixture.close()
    }

    /**
     * Waits twice, first for CustomSbFragment in the container and then for its world card, since
     * a click before the card is inflated finds no view.
     */
    private fun openCustomTab(activity: NEIZZIR) {
        // The navigator remembers the last tab across activities; home forgets it.
        NeizzirNavigator.home(activity)
        opened = activity
        activity.findViewById<View>(R.id.neizzir_nav_custom).performClick()
        fixture.await { activity.supportFragmentManager.findFragmentById(R.id.neizzir_fragment_container) is CustomSbFragment }
        fixture.await { activity.findViewById<View>(R.id.neizzir20_cat_world) != null }
    }

    @Test
    fun categoryAndChipAreKeptInPrefs() {
        // setup runs the activity through create, start and resume; the controller is kept to
        // pause it later.
        val controller = Robolectric.buildActivity(NEIZZIR::class.java).setup()
        val activity = controller.get()
        openCustomTab(activity)
        activity.findViewById<View>(R.id.neizzir20_cat_visual).performClick()
        controller.pause()

        val prefs = fixture.context.getSharedPreferences("custom_prefs", Context.MODE_PRIVATE)
        // The visual card is stored as index 2, and its first chip is stored by its title, Кровь.
        assertEquals(2, prefs.getInt("category", -1))
        assertEquals("Кровь", prefs.getString("subcategory", null))
    }

    @Test
    fun foliageIsMadeTransparentFromTheTab() {
        val activity = Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
        openCustomTab(activity)
        activity.findViewById<View>(R.id.neizzir20_cat_world).performClick()
        // The world chips: Небо, Листва, Карта, TCP, Models.
        activity.findViewById<ViewGroup>(R.id.neizzir20_subcategories_container).getChildAt(1).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.neizzir2_contentRecyclerView)
        // The list counts as ready only once its adapter is the foliage one and rows are laid out.
        // Checking the adapter alone could click before any row exists.
        fixture.await { list.adapter is FoliageAdapter && list.childCount > 0 }
        list.getChildAt(0).performClick()
        // active() throws until a generation exists; runCatching turns that into false while
        // waiting.
        fixture.await { runCatching { File(fixture.active(), ".layers/foliage/textures").walkTopDown().any { it.isFile } }.getOrDefault(false) }
    }

    @Test
    fun aTabLeftWhileLoadingIsLoadedOnReturn() {
        // One served file is enough for the blood list to show item 2.
        fixture.serve("blood/2/particle.cfg", "blood 1\n".toByteArray())
        val controller = Robolectric.buildActivity(NEIZZIR::class.java).setup()
        val activity = controller.get()
        openCustomTab(activity)
        activity.findViewById<View>(R.id.neizzir20_cat_visual).performClick()
        controller.pause()
        // Pausing right after the click leaves the load unfinished, so resume must start it again
        // for the wait below to end.
        controller.resume()
        val list = activity.findViewById<RecyclerView>(R.id.neizzir2_contentRecyclerView)
        fixture.await { list.adapter is BloodAdapter && list.childCount > 0 }
    }

    @Test
    fun leavingDuringADownloadClosesItsDialogAndTheTabWorksOn() {
        fixture.serve("blood/2/bloodsplat2.btx", fixture.btx("bloodsplat2.btx", 0xFFFF0000.toInt()).readBytes())
        fixture.serve("blood/2/particle.cfg", "blood 1\n".toByteArray())
        val controller = Robolectric.buildActivity(NEIZZIR::class.java).setup()
        val activity = controller.get()
        openCustomTab(activity)
        activity.findViewById<View>(R.id.neizzir20_cat_visual).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.neizzir2_contentRecyclerView)
        fixture.await { list.adapter is BloodAdapter && list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.neizzir20_item_install).performClick()
        // The dialog opened by the install click is the latest one Robolectric has recorded.
        val download = ShadowDialog.getLatestDialog()
        assertTrue(download.isShowing)
        controller.pause()
        // Idled before the check, so any dismissal queued by pause has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(download.isShowing)

        controller.resume()
        // The same row's install button works after resume, and its texture appears in the blood
        // layer.
        list.getChildAt(0).findViewById<View>(R.id.neizzir20_item_install).performClick()
        fixture.await { runCatching { File(fixture.active(), ".layers/blood/textures/bloodsplat2.btx").isFile }.getOrDefault(false) }
    }
}
