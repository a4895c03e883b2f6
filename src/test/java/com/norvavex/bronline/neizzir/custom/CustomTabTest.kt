package com.norvavex.bronline.neizzir.custom

import android.content.Context
import android.view.View
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.fragments.custom.ui.CustomSbFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The Custom tab from the launcher's start: a category card picks its first chip, and the choice
// is kept in custom_prefs when the tab is left.
@RunWith(RobolectricTestRunner::class)
class CustomTabTest {
    private val fixture = CustomFixture()

    @After
    fun tearDown() = fixture.close()

    @Test
    fun categoryAndChipAreKeptInPrefs() {
        val controller = Robolectric.buildActivity(NEIZZIR::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.neizzir_nav_custom).performClick()
        fixture.await { activity.supportFragmentManager.findFragmentById(R.id.neizzir_fragment_container) is CustomSbFragment }
        fixture.await { activity.findViewById<View>(R.id.neizzir20_cat_visual) != null }
        activity.findViewById<View>(R.id.neizzir20_cat_visual).performClick()
        controller.pause()

        val prefs = fixture.context.getSharedPreferences("custom_prefs", Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("category", -1))
        assertEquals("Кровь", prefs.getString("subcategory", null))
    }
}
