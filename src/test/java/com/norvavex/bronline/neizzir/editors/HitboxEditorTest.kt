/*
 * Opens the hitbox editor dialog through HitboxConfigManager.showEditor and checks the JSON kept
 * in noBackupFilesDir and in NEIZZIR/hitbox.json under external files. radius reads n5 from the
 * first node. The stock value is 0.15 and a newly written internal file holds 0.18. Saving puts
 * the edit into both files, and reset writes stock back to the external one.
 */
package com.norvavex.bronline.neizzir.editors

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.norvavex.bronline.neizzir.activities.main.settings.VisualSettingsTestActivity
import com.norvavex.bronline.neizzir.fragments.hitbox.HitboxConfigManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HitboxEditorTest {

    /**
     * Typed form of the tree walk: returns the view and those descendants that are instances of
     * type, with each parent before its children.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    private fun openEditor(activity: VisualSettingsTestActivity): View {
        HitboxConfigManager.showEditor(activity)
        // The dialog counts as open only once its decor view holds at least one EditText; until
        // then the latest dialog may be missing or still empty.
        waitUntil { (ShadowDialog.getLatestDialog() as Dialog?)?.window?.decorView?.all(EditText::class.java)?.isNotEmpty() == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun radius(file: File) = JSONObject(file.readText()).getJSONArray("nodes").getJSONObject(0).getDouble("n5")

    @Test
    fun radiusIsSavedForTheGameAndResetReturnsStock() {
        val activity = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        val internal = File(activity.noBackupFilesDir, HitboxConfigManager.FILE_NAME)
        val external = File(activity.getExternalFilesDir(null), "NEIZZIR/hitbox.json")
        var root = openEditor(activity)
        // A new file is written at 20 percent over stock: 0.15 * 1.2.
        assertEquals(0.18, radius(internal), 1e-9)

        // The third EditText in tree order is the radius field of the first node.
        root.all(EditText::class.java)[2].setText("0.7")
        root.all(Button::class.java).first { it.text == "Сохранить" }.performClick()
        waitUntil { external.isFile && radius(external) == 0.7 }
        assertEquals(0.7, radius(internal), 1e-9)

        // The next start keeps the edit.
        root = openEditor(activity)
        assertEquals("0.7", root.all(EditText::class.java)[2].text.toString())

        root.all(Button::class.java).first { it.text == "Сбросить" }.performClick()
        waitUntil { radius(external) == 0.15 }
    }

    @Test
    fun aConfigThatIsNoLongerJsonIsWrittenAnewOnOpen() {
        val activity = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        val internal = File(activity.noBackupFilesDir, HitboxConfigManager.FILE_NAME)
        openEditor(activity)
        // Truncated JSON that cannot be parsed, so the next open writes the default file again at
        // 0.18.
        internal.writeText("{\"nodes\": [")
        openEditor(activity)
        assertEquals(0.18, radius(internal), 1e-9)
    }
}
