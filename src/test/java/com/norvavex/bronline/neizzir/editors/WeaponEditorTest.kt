/*
 * Tests the weapon editor against a local stub content server, which NetworkRuntime reaches once
 * its stub property holds the stub's URL. The first test hosts WeaponEditorFragment in a test
 * activity. It shows that a pause without edits writes no override file, and that an edited ak47
 * range is saved on pause to weapon_overrides.json and to a game copy. It then shows that reset
 * removes both. The second test has the server return an HTML error page and expects
 * WeaponJsonRepository.loadWeapons to keep the local weapons. stop() shuts the stub and clears the
 * property for later tests.
 */
package com.norvavex.bronline.neizzir.editors

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.settings.VisualSettingsTestActivity
import com.norvavex.bronline.neizzir.fragments.weapon.WeaponJsonRepository
import com.norvavex.bronline.neizzir.fragments.weapon.ui.WeaponEditorFragment
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WeaponEditorTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * Nullable so stop() also runs cleanly when a test fails before it starts the server.
     */
    private var stub: StubServer? = null

    @After fun stop() {
        stub?.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    /**
     * Flattens the view tree depth-first with each parent before its children, so the view after a
     * label in the list is the next one in layout order; the range lookup below depends on this.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun editedWeaponIsSavedAsOverrideAndResetReturnsStock() {
        val controller = Robolectric.buildActivity(VisualSettingsTestActivity::class.java).setup()
        val activity = controller.get()
        // The content server holds the stock weapon.json.
        val root = temp.newFolder("root")
        File(root, "Custom/weapon").mkdirs()
        // Its colt45 differs from the bundled file's 35.0.
        val stock = activity.resources.openRawResource(R.raw.weapon).bufferedReader().use { it.readText() }
        // Only the first textual match of "range": 35.0 is replaced, so the match needs exactly
        // that spacing.
        File(root, "Custom/weapon/weapon.json").writeText(stock.replaceFirst("\"range\": 35.0", "\"range\": 40.0"))
        // Port 0 makes the stub pick a free port, which url() then reports.
        stub = StubServer.start(root, 0)
        NetworkRuntime.initialize(activity.applicationContext)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub!!.url())

        val fragment = WeaponEditorFragment()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        // The weapon list loads asynchronously from the server, so nothing is clicked until the
        // ak47 row exists.
        waitUntil { view.all().any { it is TextView && it.text == "ak47" } }
        // The editor's files sit beside the external files folder, under its parent, not inside
        // it.
        val weaponDir = File(activity.getExternalFilesDir(null)!!.parentFile, "Custom/weapon")
        val overrides = File(weaponDir, "weapon_overrides.json")
        // Opened and left without an edit: the server's stock is not frozen as the user's own.
        // Waits only for a save the pause may start, not for the longer work that other screens left running.
        val appJob = NetworkRuntime.applicationScope.coroutineContext[Job]!!
        // Snapshot of the application scope's children before the pause; subtracting it later
        // leaves only the jobs that the pause launched.
        val running = appJob.children.toSet()
        controller.pause()
        // Joining the new jobs means any save the pause started has finished before the file is
        // checked.
        runBlocking { (appJob.children.toSet() - running).joinAll() }
        assertFalse(overrides.exists())
        controller.resume()

        view.all().first { it is TextView && it.text == "ak47" }.performClick()
        waitUntil { view.all().any { it is TextView && it.text == "range" } }
        val fields = view.all()
        // The EditText that follows the "range" label in the flattened tree is taken as that
        // field's input.
        val range = fields[fields.indexOfFirst { it is TextView && it.text == "range" } + 1] as EditText
        range.setText("99.5")

        // The save is triggered by pausing; the test never calls a save method directly.
        controller.pause()
        // Polls because the write happens off the main thread.
        waitUntil { overrides.isFile && overrides.readText().contains("99.5") }
        assertEquals(99.5, JSONObject(overrides.readText()).getJSONObject("weapons").getJSONObject("ak47").getDouble("range"), 1e-6)
        // The game copy in the data folder must also carry the edited value.
        val gameCopy = File(activity.getExternalFilesDir("data"), "weapon.json")
        waitUntil { gameCopy.isFile && gameCopy.readText().contains("99.5") }

        controller.resume()
        // The reset button is found by its visible label, so changing that string breaks this
        // lookup.
        view.all().first { it is Button && it.text == "Вернуть к стоковому" }.performClick()
        // Reset has to delete the override file and also rewrite the game copy without the edit.
        waitUntil { !overrides.exists() && !gameCopy.readText().contains("99.5") }
        // The weapon.json beside the overrides must not hold the edit either.
        assertFalse(File(weaponDir, "weapon.json").readText().contains("99.5"))
    }

    @Test
    fun errorPageInPlaceOfTheServersWeaponFileKeepsTheLocalWeapons() {
        val app = RuntimeEnvironment.getApplication()
        val root = temp.newFolder("root")
        File(root, "Custom/weapon").mkdirs()
        // The server answers with an HTML error body in place of weapon JSON.
        File(root, "Custom/weapon/weapon.json").writeText("<html>502 Bad Gateway</html>")
        stub = StubServer.start(root, 0)
        NetworkRuntime.initialize(app)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub!!.url())
        val local = File(app.getExternalFilesDir(null)!!.parentFile, "Custom/weapon/weapon.json").apply { parentFile!!.mkdirs() }
        // The local copy is seeded from the bundled raw resource so that it contains ak47.
        local.writeBytes(app.resources.openRawResource(R.raw.weapon).use { it.readBytes() })

        val weapons = runBlocking { WeaponJsonRepository.loadWeapons(app) }
        assertTrue(weapons.any { it.uniqueName == "ak47" })
        assertTrue(local.readText().contains("ak47"))
    }
}
