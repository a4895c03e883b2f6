/*
 * Runs HudEditorActivity at an 800 by 400 dp landscape size over a custom-touchscreen.json seeded
 * in filesDir. Each button view is tagged with its ButtonConfig. Clicking a button shows handles,
 * and dragging the green centre handle moves the button by the drag distance. Save writes the new
 * x and y back, undo and redo move the view between the old and new positions, and dragging the
 * 600-wide chat box writes its position into config.ini beside the external files folder.
 */
package com.norvavex.bronline.neizzir.editors

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.hudeditor.ButtonConfig
import com.norvavex.bronline.neizzir.activities.hudeditor.HudEditorActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class HudEditorTest {

    /**
     * Sends a down at (10,10), then a move and an up at (10+dx, 10+dy), all with one timestamp, so
     * the view sees a drag of exactly dx by dy.
     */
    private fun View.drag(dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            val e = MotionEvent.obtain(t, t, action, 10f + dx * f, 10f + dy * f, 0)
            dispatchTouchEvent(e)
            e.recycle()
        }
    }

    @Test
    fun movedButtonIsSavedAndUndoReturnsIt() {
        val app = RuntimeEnvironment.getApplication()
        // The game writes the button layout it uses.
        File(app.filesDir, "custom-touchscreen.json").writeText(
            """{"config":[{"factor":1.0,"height":100.0,"name":"gun","width":100.0,"x":200.0,"y":100.0}]}"""
        )
        val activity = Robolectric.buildActivity(HudEditorActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(R.id.neizzir3_activity_hud_editor)
        val children = { (0 until container.childCount).map(container::getChildAt) }
        val gun = children().first { it.tag is ButtonConfig }
        gun.performClick()
        // Among the container's children, the handle whose GradientDrawable background is filled
        // green moves the whole button.
        val centre = children().first { (it.background as? GradientDrawable)?.color?.defaultColor == Color.GREEN }
        centre.drag(100f, 50f)
        // The seed had x 200, so a 100 px drag gives 300; y goes from 100 to 150 the same way.
        assertEquals(300f, gun.x)
        activity.findViewById<View>(R.id.neizzir_btnSave).performClick()

        val saved = JSONObject(File(app.filesDir, "custom-touchscreen.json").readText()).getJSONArray("config").getJSONObject(0)
        assertEquals(300.0, saved.getDouble("x"), 0.01)
        assertEquals(150.0, saved.getDouble("y"), 0.01)
        // The game's touchscreen.json is seeded from the bundled one.
        assertTrue(File(app.getExternalFilesDir("data"), "touchscreen.json").readText().contains("\"gun\""))

        activity.findViewById<View>(R.id.neizzir4_btnUndo).performClick()
        assertEquals(200f, gun.x)
        activity.findViewById<View>(R.id.neizzir4_btnRedo).performClick()
        assertEquals(300f, gun.x)

        // The chat box position goes to config.ini.
        children().first { it !== gun && it.width == 600 }.drag(50f, 20f)
        val ini = File(app.getExternalFilesDir(null)!!.parentFile, "config/config.ini").readText()
        assertTrue(ini, ini.contains("fChatPosX=") && ini.contains("fChatPosY="))
    }
}
