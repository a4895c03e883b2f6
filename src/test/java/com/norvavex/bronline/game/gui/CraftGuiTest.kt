/*
 * Drives the craft screen (GUI 49) end to end. A local server serves two craft directories, engine
 * packets open and update the screen, and the packets the screen sends back are drained from
 * JNILib and checked. Each test starts a new activity with the server's URL in a system property
 * and tears both down afterwards. Row views are read only after a forced layout, since
 * RecyclerView builds them only then.
 */
package com.norvavex.bronline.game.gui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.gui.craftsystem.GUICraftSystem
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CraftGuiTest {

    /**
     * A new controller per test, since JUnit makes a new instance for each test method.
     */
    private val game = Robolectric.buildActivity(JNIActivity::class.java)
    private lateinit var activity: JNIActivity
    private lateinit var stub: StubServer

    @get:Rule
    val temp = TemporaryFolder()

    /** The server's craft directories: vehicles (a wheel, and a wheel that needs table saw 3) and toys. */
    @Before
    fun startGame() {
        // Directory 0 (Транспорт) holds items 501 and 502, and directory 1 (Игрушки) holds 511.
        val root = temp.newFolder("root")
        File(root, "catalog").mkdirs()
        File(root, "catalog/craft_directory.json").writeText(
            """[{"directoryName":"Транспорт","directoryId":0,"items":[${item(501, "Колесо", 0, 0)},${item(502, "Руль", 3, 0)}]},
               {"directoryName":"Игрушки","directoryId":1,"items":[${item(511, "Шар", 0, 1)}]}]"""
        )
        stub = StubServer.start(root, 0)
        // Set before setup so the activity has the server from its start.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub.url())
        activity = game.setup().get()
        // Drops startup packets so each sent() call sees only what the test caused.
        JNILib.takeReceived()
    }

    @After
    fun stopGame() {
        game.destroy()
        stub.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    /**
     * The third argument fills craftingChance and the fourth fills directoryId. Every item needs
     * material 601 with value 2 and material 602 with value 1, which the screen shows as the
     * required counts (3/2 and 0/1 below).
     */
    private fun item(id: Int, name: String, level: Int, directory: Int) =
        """{"itemName":"$name","itemId":$id,"itemDescription":"","craftingChance":$level,"itemWeight":1.5,"modelId":1080,"itemValue":1,"directoryId":$directory,
           "materials":[{"materialName":"Доска","materialId":601,"modelId":1463,"value":2,"description":"","weight":0.5,"place":["Лесопилка"],"skill_level":0},
                        {"materialName":"Гвоздь","materialId":602,"modelId":1464,"value":1,"description":"","weight":0.1,"place":["Магазин"],"skill_level":0}]}"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun packet(json: String) {
        GUIManager.getInstance().onPacketIncoming(49, JSONObject(json))
        idle()
    }

    /** Opens the craft screen by the engine's packet and waits for the directories from the server. */
    private fun open(json: String): GUICraftSystem {
        packet(json)
        // Screens are tagged gui_ plus their id, and the cast throws if no craft screen opened.
        val screen = activity.supportFragmentManager.findFragmentByTag("gui_49") as GUICraftSystem
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to ten seconds until the things list has an adapter, which
        // shows the directories arrived. Past the deadline the screen is returned as it is and the
        // row checks fail.
        while (screen.binding.craftSystemThings.adapter == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        return screen
    }

    /** The rows of [list], laid out anew. */
    private fun rows(list: RecyclerView): List<View> {
        // Lets pending adapter updates post before the layout.
        idle()
        // measure(0, 0) is an unspecified measure, and the 2000×2000 layout is big enough for
        // every row to get a view holder. A row left out would give null, and !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 2000, 2000)
        idle()
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Drains the outgoing packets and parses each one's JSON.
     */
    private fun sent() = JNILib.takeReceived().map { JSONObject(it.json) }

    @Test
    fun craftShowsTheDirectoryAndCraftsTheChosenThingWithTheEnginesCounts() {
        val screen = open("""{"type":2,"table_saw_level":1,"skill_level":-1,"vip_status":1}""")
        val things = rows(screen.binding.craftSystemThings)
        assertEquals("Транспорт", screen.binding.craftSystemDirectoryTitle.text.toString())
        assertEquals("Колесо", things[0].text(R.id.thing_name))
        assertEquals("Улучшите пилораму", things[1].text(R.id.thing_is_blocked_text_info))
        // The first thing open to the player is chosen, and the engine is asked for its counts.
        val info = sent().single()
        assertEquals(0, info.getInt("t"))
        assertEquals(501, info.getInt("item_id"))
        assertEquals("Шанс: 50%", screen.binding.craftSystemChance.text.toString())

        // The engine reports 3 boards of the 2 needed and 0 nails of the 1 needed. The price 1500
        // shows with a dot as the thousands separator, and one short material keeps the button
        // off.
        packet("""{"materials":[3,0],"price":1500}""")
        var materials = rows(screen.binding.craftSystemMaterials)
        assertEquals(listOf("3/2", "0/1"), materials.map { it.text(R.id.craft_material_progress_value) })
        assertEquals("1.500 ₽", screen.binding.craftSystemPrice.text.toString())
        assertFalse(screen.binding.craftSystemButtonCreate.isEnabled)

        // Now 3 ≥ 2 and 1 ≥ 1, so the button turns on.
        packet("""{"materials":[3,1]}""")
        rows(screen.binding.craftSystemMaterials)
        assertTrue(screen.binding.craftSystemButtonCreate.isEnabled)
        screen.binding.craftSystemButtonCreate.performClick()
        val craft = sent().single()
        assertEquals(1, craft.getInt("t"))
        assertEquals(501, craft.getInt("item_id"))

        // A craft that succeeded spends one craft's materials.
        packet("""{"status":1}""")
        // 3 − 2 = 1 board and 1 − 1 = 0 nails remain, so the button goes off again.
        materials = rows(screen.binding.craftSystemMaterials)
        assertEquals(listOf("1/2", "0/1"), materials.map { it.text(R.id.craft_material_progress_value) })
        assertFalse(screen.binding.craftSystemButtonCreate.isEnabled)

        // Clicking a material opens a popup with its name, its weight and where it is found.
        materials[0].performClick()
        idle()
        val dialog = shadowOf(activity.application).latestPopupWindow.contentView
        assertEquals("Доска", dialog.text(R.id.craft_dialog_info_title))
        assertEquals("0.5", dialog.text(R.id.craft_dialog_info_weight))
        assertEquals("Где найти: Лесопилка", (rows(screen.binding.craftSystemMaterialPlaces)[0] as TextView).text.toString())

        screen.binding.craftSystemButtonClose.performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("gui_49"))
        // Closing removes the screen and sends t 999.
        assertEquals(999, sent().single().getInt("t"))
    }

    @Test
    fun aDirectoryOpensWhenTheEngineAnswersAndClicksCloserThanTwoSecondsOnlyWarn() {
        val screen = open("""{"type":2,"table_saw_level":1}""")
        rows(screen.binding.craftSystemThings)
        JNILib.takeReceived()
        // The second main button asks for directory 1.
        val buttons = rows(screen.binding.craftSystemMainButtons)

        buttons[1].performClick()
        // Two clicks in a row send only one t 3 request; the second click only shows the wait
        // toast.
        buttons[1].performClick()
        idle()
        val directory = sent().single()
        assertEquals(3, directory.getInt("t"))
        assertEquals(1, directory.getInt("directory"))
        assertEquals("Немного подождите", ShadowToast.getTextOfLatestToast())
        // The directory does not change until the engine answers.
        assertEquals("Транспорт", screen.binding.craftSystemDirectoryTitle.text.toString())

        // The engine's t 3 answer switches to Игрушки, and its first thing, 511, is chosen and its
        // counts requested.
        packet("""{"t":3,"directory":1}""")
        rows(screen.binding.craftSystemMainButtons)
        assertEquals("Игрушки", screen.binding.craftSystemDirectoryTitle.text.toString())
        assertEquals("Шар", rows(screen.binding.craftSystemThings)[0].text(R.id.thing_name))
        assertEquals(511, sent().single().getInt("item_id"))
    }

    @Test
    fun aTableSawThingNeedsBothLevelsAndARaisedSkillOpensIt() {
        val screen = open("""{"type":1,"table_saw_level":1,"skill_level":-1}""")
        // With type 1 and skill -1, item 501 asks for skill level 1 and 502 for the big table saw,
        // so nothing is open and no packet goes out.
        var things = rows(screen.binding.craftSystemThings)
        assertEquals("Требуется 1 уровень навыка", things[0].text(R.id.thing_is_blocked_text_info))
        assertEquals("Нужна пилорама: Большая", things[1].text(R.id.thing_is_blocked_text_info))
        assertTrue(sent().isEmpty())

        // A t 2 packet raises the skill to 0, which opens 501; 502 stays blocked by the table saw.
        packet("""{"t":2,"skill_level":0}""")
        things = rows(screen.binding.craftSystemThings)
        assertEquals(View.INVISIBLE, things[0].findViewById<View>(R.id.thing_is_blocked_bg).visibility)
        assertEquals(View.VISIBLE, things[1].findViewById<View>(R.id.thing_is_blocked_bg).visibility)
        // Choosing the newly opened thing requests its counts.
        things[0].performClick()
        rows(screen.binding.craftSystemThings)
        assertEquals(501, sent().single().getInt("item_id"))
    }
}
