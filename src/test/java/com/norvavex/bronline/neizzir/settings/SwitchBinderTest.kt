/*
 * Checks SwitchBinder on the Menu tab's switches as laid out in VisualSettingsTestActivity. bind()
 * creates settings.ini and the config file through SettingsRepository, loads each switch's state
 * from the ini and then attaches listeners. After that, every isChecked change is written straight
 * back to the file. The tests show switches writing to the launcher and game sections and the
 * hitbox switch needing Premium. Without Premium it is switched back off, iHitBox stays 0 and the
 * premium callback fires once. With a status file reading Premium, it turns on.
 */
package com.norvavex.bronline.neizzir.settings

import android.app.Activity
import android.widget.Switch
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.settings.IniFile
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.settings.SwitchBinder
import com.norvavex.bronline.neizzir.activities.main.settings.VisualSettingsTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The menu's switches as the Menu tab binds them, on the same layout. */
@RunWith(RobolectricTestRunner::class)
class SwitchBinderTest {

    private fun bind(activity: Activity, onPremium: () -> Unit): File {
        val repo = SettingsRepository(activity)
        // createSettingsFile runs on the file before it is returned, so the ini exists when the
        // states are loaded.
        val file = File(activity.filesDir, "settings.ini").also { repo.createSettingsFile(it) }
        // The config file is created as well; the first test reads its tags section afterwards.
        repo.createConfigFile()
        fun s(id: Int): Switch = activity.findViewById(id)
        val binder = SwitchBinder(context = activity, settingsRepo = repo, onPremiumRequested = onPremium, onTimeServiceToggle = {})
        // Listeners are attached only after the states are loaded, so loading the states does not
        // trigger writes.
        binder.loadStates(file, SwitchBinder.Switches(
            s(R.id.neizzir20_menu_sounds), s(R.id.neizzir20_menu_run), s(R.id.neizzir20_menu_short),
            s(R.id.neizzir20_menu_shtraf), s(R.id.neizzir20_menu_drift), s(R.id.neizzir20_menu_fpsup),
            s(R.id.neizzir20_menu_hitbox), s(R.id.neizzir20_menu_hpbar), s(R.id.neizzir20_menu_summer),
            s(R.id.neizzir20_menu_time), s(R.id.neizzir20_menu_stan), s(R.id.neizzir20_menu_unlockfps),
            s(R.id.neizzir20_menu_rastyag), s(R.id.neizzir20_menu_ammo), s(R.id.neizzir20_menu_spotlight),
            s(R.id.neizzir20_menu_traser), s(R.id.neizzir20_menu_delcarsnow), activity.findViewById(R.id.neizzir20_menu_server),
            s(R.id.neizzir20_menu_banners), s(R.id.neizzir20_menu_auto_process), s(R.id.neizzir20_menu_video_pleer)
        ))
        binder.bindListeners(file)
        return file
    }

    @Test
    fun switchesWriteSettingsAndHitboxNeedsPremium() {
        val activity = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        var premiumAsked = 0
        val file = bind(activity) { premiumAsked++ }

        activity.findViewById<Switch>(R.id.neizzir20_menu_fpsup).isChecked = true
        activity.findViewById<Switch>(R.id.neizzir20_menu_hpbar).isChecked = false
        val hitbox = activity.findViewById<Switch>(R.id.neizzir20_menu_hitbox)
        // Turning hitbox on without Premium must be undone by the binder.
        hitbox.isChecked = true

        val settings = IniFile.read(file)
        assertEquals("1", settings.readString("launcher", "iFpsUp"))
        assertEquals("0", settings.readString("game", "iHPBar"))
        assertEquals("0", settings.readString("game", "iHitBox"))
        assertFalse(hitbox.isChecked)
        assertEquals(1, premiumAsked)
        val config = SettingsRepository(activity).getConfigFile()!!
        // After these changes, the config file's tags section is expected to read disabled.
        assertEquals("0", IniFile.read(config).readString("tags", "enabled"))
    }

    @Test
    fun premiumUserMayTurnOnHitbox() {
        val activity = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup().get()
        // A status.txt under NEIZZIR whose text is Premium makes the binder treat the user as
        // premium.
        File(activity.filesDir, "NEIZZIR/status.txt").apply { parentFile!!.mkdirs(); writeText("Premium\n") }
        // The callback throws, so any premium prompt fails the test.
        val file = bind(activity) { error("no notice for premium") }
        activity.findViewById<Switch>(R.id.neizzir20_menu_hitbox).isChecked = true
        assertEquals("1", IniFile.read(file).readString("game", "iHitBox"))
    }
}
