/*
 * Shows that Main's floating menu builds its pages and switches from the feature list
 * KolsonLibrary returns. ShadowKolsonFeatures replaces three of the library's static methods:
 * getFeatures gives one page and one switch, getFeatureState reports every feature as on, and
 * Changes records each change it is told of. The test opens the menu with the floating button
 * found among the window manager's views, then opens the page. It checks that the switch has its
 * title and is checked, and that a click reports page 0, feature 7, value 0.
 */
package com.norvavex.bronline.neizzir.bridges

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.Main
import com.norvavex.bronline.neizzir.typefaces.CheckBox
import com.norvavex.bronline.neizzir.typefaces.PageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The native side's part: the feature list, the saved states, and the changes it is told of. */
@Implements(KolsonLibrary::class)
class ShadowKolsonFeatures {
    companion object {
        /**
         * Collects each Changes call as a [pageId, feature, value] list, in call order.
         */
        val changes = mutableListOf<List<Int>>()
        /**
         * A page entry, then a switch entry whose name carries the page 0, the feature 7 and the
         * title the switch shows.
         */
        @JvmStatic @Implementation fun getFeatures() = arrayOf("page_Визуал_icon.png", "switch_0_7_Обводка")
        /**
         * Every feature is reported as on, so the switch starts checked.
         */
        @JvmStatic @Implementation fun getFeatureState(pageId: Int, feature: Int) = 1
        @JvmStatic @Implementation fun Changes(pageId: Int, feature: Int, value: Int) { changes += listOf(pageId, feature, value) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKolsonFeatures::class], instrumentedPackages = ["com.norvavex.bronline.neizzir.KolsonLibrary"])
class MenuMainTest {
    /**
     * Collects every view of the given type in root's tree, root included, depth first.
     */
    private fun <T : View> find(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun menuShowsAPageWithTheSwitchOfTheFeatureList() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // MenuMain adds its views to the activity's window manager, which is why the test searches
        // those views rather than the activity's layout.
        Main().MenuMain(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val windows = (shadowOf(activity.windowManager) as ShadowWindowManagerImpl).views
        // The floating button opens the menu.
        windows.flatMap { find(it, TextView::class.java) }.single { it.text == "REVERSED" }.performClick()
        val page = windows.flatMap { find(it, PageButton::class.java) }.single()
        page.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val switch = windows.flatMap { find(it, CheckBox::class.java) }.single()
        assertEquals("Обводка", switch.title.text.toString())
        assertTrue(switch.isChecked && switch.isShown)
        // The click turns the checked switch off, and this is reported as value 0.
        switch.performClick()
        assertEquals(listOf(listOf(0, 7, 0)), ShadowKolsonFeatures.changes)
    }
}
