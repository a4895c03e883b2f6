/*
 * Drives the New Year tree screen (GUI 65) under Robolectric. Packets go in through GUIManager,
 * the composed semantics are read and clicked, and the packets the screen sends are read from
 * JNILib. Award texts come over HTTP from a StubServer that serves a catalogue written into a
 * temporary folder, and server names come from servers.json in the app's files. The view model
 * works off the main thread, so node and sent poll, advancing the main looper one 20 ms frame per
 * round. The stub URL is set as a system property before the activity is built and cleared after
 * each test.
 */
package com.norvavex.bronline.game.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import stubs.StubServer

/** The New Year tree (GUI 65) as the engine opens it: its packets show, its buttons reach the engine. */
@RunWith(RobolectricTestRunner::class)
class ChristmasTreeTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val game = Robolectric.buildActivity(JNIActivity::class.java)
    private lateinit var activity: JNIActivity
    private lateinit var stub: StubServer

    /** The awards come from the stand-in catalogue server, the server names from the launcher's list. */
    @Before
    fun startGame() {
        freeComposeDispatcher()
        val root = temp.newFolder("root")
        File(root, "catalog").mkdirs()
        // Nine top-list awards, Подарок 1 to Подарок 9, each with a place equal to its number, so
        // a place maps straight to its text.
        val topAwards = (1..9).joinToString(",") { """{"description":"Подарок $it","place":$it}""" }
        File(root, "catalog/new_year_awards.json").writeText(
            """{"awardsLevelDto":[{"description":"Шапка Деда Мороза","place":1}],"awardsTopDto":[$topAwards]}"""
        )
        // StubServer serves the folder that holds catalog/new_year_awards.json.
        stub = StubServer.start(root, 0)
        // Set before game.setup, so the activity's network code already points at the stub.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub.url())
        activity = game.setup().get()
        File(activity.filesDir, "NEIZZIR").mkdirs()
        // servers.json lists RED first, then MOSCOW; the server tree looks names up in this list.
        File(activity.filesDir, "NEIZZIR/servers.json").writeText("""[{"name":"RED"},{"name":"MOSCOW"}]""")
        JNILib.takeReceived()
    }

    @After
    fun stop() {
        game.destroy()
        // Compose's main-thread dispatchers stall for good if a test leaves their runnables queued.
        shadowOf(Looper.getMainLooper()).idle()
        stub.stop()
        // Clearing the property keeps later tests in this JVM from reaching a stopped server.
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    /** Runs the main looper a frame on, so that Compose redraws what the view model has changed. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))

    /**
     * Every packet goes to the tree's GUI id; the JSON text is parsed before dispatch, so a
     * malformed literal fails here.
     */
    private fun packet(json: String) = GUIManager.getInstance().onPacketIncoming(TREE, JSONObject(json))

    private fun nodes() = composeNodes(activity)

    /** The first node showing [label], once the view model (which works off the main thread) has shown it. */
    private fun node(label: String): SemanticsNode {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            // composeNodes lays the tree out again on every call, so a node the view model adds
            // between rounds shows up on the next pass.
            nodes().firstOrNull { label in it.texts() }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no \"$label\" on the screen" }
            Thread.sleep(20)
        }
    }

    private fun click(label: String) {
        node(label).config[SemanticsActions.OnClick].action!!.invoke()
        // Advancing one frame after the click lets Compose apply the change before the next
        // lookup.
        idle()
    }

    /** The engine's packets the screen has sent by then (the view model sends off the main thread). */
    private fun sent(count: Int): List<JNILib.GuiPacket> {
        val out = mutableListOf<JNILib.GuiPacket>()
        val deadline = System.currentTimeMillis() + 5_000
        // Stops once count packets have come or after 5 s. With fewer packets it returns what it
        // has, so a test that expects none waits the full 5 s and gets an empty list.
        while (out.size < count && System.currentTimeMillis() < deadline) {
            idle()
            // takeReceived drains the queue, so no packet is counted twice across rounds.
            out += JNILib.takeReceived()
            Thread.sleep(20)
        }
        return out
    }

    @Test
    fun treeShowsItsPacketsAndItsButtonsReachTheEngine() {
        // On a level-1 tree, ee 300 is what shows as 300/1500.
        packet("""{"t":1,"lv":1,"e":2000,"ee":300,"b1":1,"b2":1,"b3":1,"bid":1}""")
        node("Моя ёлка")
        node("300/1500")
        click("+")
        node("Шапка Деда Мороза") // the level prizes, fetched over HTTP

        click("Ёлка сервера")
        // This is string equality: the sent JSON must be exactly {"t":2}, with no other keys.
        assertEquals("""{"t":2}""", sent(1).single().json)

        // The server's tree: its top list names the servers; an id off the list is unknown.
        packet("""{"t":2,"lv":1,"e":2000,"ee":300,"bid":1,"bp":4,"b":[{"id":2,"slv":"9"},{"id":3,"slv":"7"},{"id":1,"slv":"5"}]}""")
        // bid 1 names the tree after RED, the first entry of servers.json, so ids count from 1 in
        // that list: id 2 gives MOSCOW, and id 3, past the two names, gives НЕИЗВЕСТНО.
        node("Общая ёлка сервера RED")
        node("MOSCOW")
        node("НЕИЗВЕСТНО")
        node("300/1500") // the server tree's level requirement
        click("750") // half the level's 1500 is the upgrade price; 2000 energy pays it
        val upgrade = JSONObject(sent(1).single().json)
        assertEquals(3, upgrade.getInt("t"))
        // eid carries 1, the same value as bid in the packet.
        assertEquals(1, upgrade.getInt("eid"))

        GUIManager.getInstance().onBackPressed()
        // The close packet carries the tree's id with closed set, and the screen then removes its
        // fragment.
        val close = sent(1).single()
        assertEquals(TREE, close.guiId)
        assertTrue(close.closed)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("gui_$TREE"))
    }

    @Test
    fun anUpgradeTheEnergyDoesNotPayOpensTheEnergyInfoInstead() {
        // Energy 750 equals the level-1 price of 750 (half of 1500), and the test expects that
        // amount not to pay.
        packet("""{"t":2,"lv":1,"e":750,"ee":0,"bid":1,"b":[]}""")
        click("750")
        node("Энергия")
        // Here sent(1) waits its full 5 s and must come back empty.
        assertEquals(emptyList<JNILib.GuiPacket>(), sent(1))
    }

    @Test
    fun thePrizeListOpensOnATreeOfLevelZero() {
        val crashes = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on the view model's background threads would otherwise go unseen; the default
        // handler collects them so the test can fail on them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            packet("""{"t":1,"lv":0,"e":0,"ee":0,"bid":1}""")
            // A level-0 tree shows its requirement as 0/1440.
            node("0/1440")
            click("+")
            node("Шапка Деда Мороза")
        } finally {
            // Restored in finally, so a failed lookup does not leave the handler installed for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun thePlayersOwnRowUnderTheTopListShowsTheRewardOfTheirPlace() {
        // Rows P1 to P9 have levels 9 down to 1; row 8 is named Me, matching mp 8 and mn Me.
        val rows = (1..9).joinToString(",") { """{"tn":"${if (it == 8) "Me" else "P$it"}","tl":${10 - it}}""" }
        packet("""{"t":4,"mp":8,"ml":2,"mn":"Me","ms":1,"tb":[$rows]}""")
        node("Me")
        // The player's own row (place, name, level, reward) comes last, under the list.
        val texts = nodes().flatMap { it.texts() }
        // In the flattened texts the own row reads place, name, level, reward, so the text two
        // places after the last Me is the reward; place 8 maps to Подарок 8 in the catalogue.
        assertEquals("Подарок 8", texts[texts.lastIndexOf("Me") + 2])
    }

    @Test
    fun theTopListKeepsItsLastRowWhenThePlayerIsInIt() {
        // Me is at place 1, inside the three-row list; P3, the last row, must still show.
        packet("""{"t":4,"mp":1,"ml":9,"mn":"Me","ms":1,"tb":[{"tn":"Me","tl":9},{"tn":"P2","tl":8},{"tn":"P3","tl":7}]}""")
        node("Me")
        assertTrue("P3" in nodes().flatMap { it.texts() })
    }

    @Test
    fun theOwnRowShowsUnderALongTopList() {
        val rows = (1..30).joinToString(",") { """{"tn":"P$it","tl":${40 - it}}""" }
        // Thirty rows, with the player at place 40, outside them.
        packet("""{"t":4,"mp":40,"ml":1,"mn":"Me","ms":1,"tb":[$rows]}""")
        node("Me")
        // The player's own row under the list gets its height; the list scrolls in what is left.
        val ownRow = composeNodes(activity, merged = false).single { "Me" in it.texts() }
        assertTrue(ownRow.size.height > 0)
    }

    @Test
    fun theNextLevelsBarGrowsWithTheEnergyPastHalf() {
        // Rewritten after setup but before the packet, so the prize fetch reads a catalogue with a
        // second level prize, Санки.
        File(temp.root, "root/catalog/new_year_awards.json").writeText(
            """{"awardsLevelDto":[{"description":"Шапка Деда Мороза","place":1},{"description":"Санки","place":2}]}"""
        )
        packet("""{"t":1,"lv":1,"e":2000,"ee":1350,"b1":1,"b2":1,"b3":1,"bid":1}""")
        node("1350/1500")
        click("+")
        node("Санки")
        // 1350 of the 1500 energy: the next level's bar shows the part past half, 0.4.
        val bars = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current }
        // Past half is 1350 − 750 = 600, and 600 of the level's 1500 is 0.4, checked within 0.01.
        assertEquals(0.4f, bars.last(), 0.01f)
    }

    private companion object {
        const val TREE = 65
        /**
         * The frame step for idle(), the same length as the 20 ms sleep between polling rounds.
         */
        const val FRAME_MS = 20L
    }
}
