/*
 * Checks that visual crosshair settings pass through IniFile into visual-test.ini and come back
 * after a restart, and that SettingsDefaults.mergeSettings repairs bad values. The first test
 * edits a seek bar and a switch, then destroys the activity. It merges the defaults as a new start
 * would and checks that a second activity shows the edits. The second test merges an in-memory
 * IniDocument holding out-of-range, non-numeric, hex and subnormal values.
 */
package com.norvavex.bronline.neizzir.settings

import android.widget.SeekBar
import android.widget.Switch
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.settings.IniDocument
import com.norvavex.bronline.neizzir.activities.main.settings.IniFile
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsDefaults
import com.norvavex.bronline.neizzir.activities.main.settings.VisualSettingsTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VisualSettingsTest {

    @Test
    fun visualSettingIsStoredAndSurvivesRestart() {
        val first = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup()
        val activity = first.get()
        val file = File(activity.filesDir, "visual-test.ini")
        // Before any edit the file holds the default size 8.
        assertEquals("8", IniFile.read(file).readString("game", "fCrosshairSize"))

        activity.findViewById<SeekBar>(R.id.neizzir20_visual_size).progress = 19 // 1 + 19 * 1
        activity.findViewById<Switch>(R.id.neizzir20_visual_crosshair).isChecked = true
        // The value is stored with a decimal point, as a float string.
        assertEquals("20.0", IniFile.read(file).readString("game", "fCrosshairSize"))
        first.pause().stop().destroy()

        // A new start merges the defaults again; the edited values stay.
        IniFile.update(file) { SettingsDefaults.mergeSettings(it) }
        val second = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        // The stored 20.0 maps back to progress 19.
        assertEquals(19, second.findViewById<SeekBar>(R.id.neizzir20_visual_size).progress)
        assertTrue(second.findViewById<Switch>(R.id.neizzir20_visual_crosshair).isChecked)
    }

    @Test
    fun mergeClampsOutOfRangeAndRejectsNonNumbers() {
        val document = IniDocument("[game]\nfCrosshairSize=99\nfCrosshairGap=abc\niCrosshairShape=0x2\nfCrosshairDot=1e-320\n")
        SettingsDefaults.mergeSettings(document)
        // 99 lies above the allowed range and is clamped to the 40.0 maximum.
        assertEquals("40.0", document.readString("game", "fCrosshairSize"))
        // A value that is not a number is replaced with the default 4.
        assertEquals("4", document.readString("game", "fCrosshairGap"))
        // The hex text 0x2 is kept as written, but readSettingInt on the next line reads it as 2.
        assertEquals("0x2", document.readString("game", "iCrosshairShape"))
        assertEquals(2, SettingsDefaults.readSettingInt(document, "iCrosshairShape"))
        // Subnormal values are rejected.
        assertEquals("0", document.readString("game", "fCrosshairDot"))
        // Merging also adds the launcher section's iFpsUp as 0, though the document never had that
        // key.
        assertEquals("0", document.readString("launcher", "iFpsUp"))
    }
}
