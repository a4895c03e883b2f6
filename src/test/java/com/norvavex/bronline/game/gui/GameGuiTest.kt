/*
 * Opens several game screens by feeding engine packets to GUIManager, then checks what they show
 * and the packets they send back through JNILib. Every test starts a fresh activity and drains its
 * startup packets. The market tests also start a local catalogue server and point the game at it
 * through a system property. Teardown clears that property after destroying the activity and
 * running the main looper.
 */
package com.norvavex.bronline.game.gui

import android.os.Looper
import androidx.fragment.app.Fragment
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.R
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.GUICentralMarketForCustomer
import com.norvavex.bronline.game.gui.centralmarket.forowner.GUICentralMarketForOwner
import com.norvavex.bronline.game.gui.minigameevents.GUIMiniGameEvents
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsChooseGameRole
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsWaitForStart
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerFragment
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameGuiTest {

    private val game = Robolectric.buildActivity(JNIActivity::class.java)
    private lateinit var activity: JNIActivity
    /**
     * Only the market tests start a server, so this is nullable and stopped with ?.
     */
    private var stub: StubServer? = null

    @get:Rule
    val temp = TemporaryFolder()

    @After
    fun stopStub() {
        game.destroy() // ends the catalogue loaders with the activity's view models
        idle() // runs what the teardown left for Compose's main dispatcher, which would stall for good if dropped
        stub?.stop()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    @Before
    fun startGame() {
        activity = game.setup().get()
        // Drops startup packets so each test's single() sees only what the test caused.
        JNILib.takeReceived()
    }

    /** Hands [json] to the manager as the engine would and returns the screen it opened. */
    private inline fun <reified F : Fragment> packet(guiId: Int, json: String): F {
        GUIManager.getInstance().onPacketIncoming(guiId, JSONObject(json))
        idle()
        // Screens are tagged gui_ plus their id, and the cast fails when no screen of that type
        // opened.
        return activity.supportFragmentManager.findFragmentByTag("gui_$guiId") as F
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The stand-in catalogue server with one item, the first aid kit (id 7). */
    private fun serveItemCatalogue() {
        // The tests call this before the packet that opens a market, so the property is already
        // set when the screen opens.
        val root = temp.newFolder("root")
        File(root, "catalog").mkdirs()
        File(root, "catalog/items.json").writeText("""{"arrayItems":[{"id":7,"_name":"Аптечка","modelid":1580}]}""")
        stub = StubServer.start(root, 0)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub!!.url())
    }

    /** The first row of [rows] once it shows an item name (the catalogue loads in the background). */
    private fun firstRowOnceLoaded(rows: RecyclerView): android.view.View {
        // Polls every 50 ms for up to ten seconds, laying the list out again each time. Past the
        // deadline the row is returned with its empty name and the name check fails, or !! throws
        // if there is no row.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            rows.measure(0, 0)
            // 2000×600 leaves room for the first row to get a view holder.
            rows.layout(0, 0, 2000, 600)
            val row = rows.findViewHolderForAdapterPosition(0)?.itemView
            val name = row?.findViewById<TextView>(R.id.central_market_shop_list_item_name)?.text
            if (!name.isNullOrEmpty() || System.currentTimeMillis() > deadline) return row!!
            Thread.sleep(50)
        }
    }

    private fun screen(guiId: Int) = activity.supportFragmentManager.findFragmentByTag("gui_$guiId")

    @Test
    fun videoPlayerPlaysTheUrlAndReportsTheWatchedTimeOnClose() {
        val screen = packet<VideoPlayerFragment>(61, """{"url":"https://video.example/v1"}""")
        assertEquals("https://video.example/v1", screen.viewModel.uiState.value.uri)

        // The saved time 7 is what arrives as time in the close packet to screen 61.
        screen.viewModel.saveTime(7)
        screen.viewModel.sendCloseScreen(7, false)
        idle()

        // The screen is gone after the close.
        assertNull(screen(61))
        val sent = JNILib.takeReceived().single()
        assertEquals(61, sent.guiId)
        assertEquals(7, JSONObject(sent.json).getInt("time"))
    }

    @Test
    fun miniGamesQueueForTheChosenGameAndTellTheEngineOnClose() {
        // With five numbers in p, the tile at position 1 shows one player queued.
        val screen = packet<GUIMiniGameEvents>(30, """{"p":[3,1,0,2,4]}""")
        val chooser = screen.childFragmentManager.fragments.single() as UILayoutMiniGameEventsChooseGameRole
        val tiles = chooser.binding.rvHalloweenChooseGameRole
        tiles.measure(0, 0)
        tiles.layout(0, 0, 2000, 400)
        val tile = tiles.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Игроков в очереди: 1", tile.findViewById<android.widget.TextView>(com.norvavex.bronline.R.id.tv_halloween_choose_tile_queue).text)

        // Choosing tile 1 and pressing next sends t 0 with g 1, the chosen position.
        tile.performClick()
        chooser.binding.btnHalloweenChooseGameRoleNext.performClick()
        idle()
        // Picks the one packet for screen 30 from whatever was drained.
        val join = JSONObject(JNILib.takeReceived().single { it.guiId == 30 }.json)
        assertEquals(0, join.getInt("t"))
        assertEquals(1, join.getInt("g"))

        // A t 0 packet with s 5 replaces the chooser with the waiting layout, which shows 5
        // queued.
        GUIManager.getInstance().onPacketIncoming(30, JSONObject("""{"t":0,"s":5}"""))
        idle()
        val waiting = screen.childFragmentManager.fragments.single() as UILayoutMiniGameEventsWaitForStart
        assertEquals("Игроков в очереди: 5", waiting.binding.tvHalloweenWaitForStartInfo.text.toString())

        // Closing through the manager removes the screen and sends a packet marked closed.
        GUIManager.getInstance().closeFragment(30)
        idle()
        assertNull(screen(30))
        assertTrue(JNILib.takeReceived().single().closed)
    }

    @Test
    fun marketOwnerShowsTheStallFromTheCatalogueAndSendsTheOwnersActions() {
        serveItemCatalogue()
        // items is [7, 1, 500, 0]: item 7 from the catalogue, price 500, and 0, which comes back
        // as the slot of the delete below. The title joins shop_name and shop_number.
        val screen = packet<GUICentralMarketForOwner>(53, """{"shop_number":12,"shop_name":"Лавка","vip_status":1,"items":[7,1,500,0]}""")
        assertEquals("Лавка №12", screen.binding.centralMarketForOwnMainLayoutTitleText.text.toString())
        val slot = firstRowOnceLoaded(screen.requireView().findViewById(R.id.central_market_owner_list_items))
        assertEquals("Аптечка", slot!!.findViewById<TextView>(R.id.central_market_shop_list_item_name).text.toString())
        assertEquals("500 ₽", slot.findViewById<TextView>(R.id.central_market_shop_list_item_button_apply_buy).text.toString())

        slot.findViewById<android.view.View>(R.id.central_market_shop_list_item_button_del_item).performClick()
        val delete = JSONObject(JNILib.takeReceived().single().json)
        // Deleting the first row sends slot 0.
        assertEquals(0, delete.getInt("slot"))

        screen.binding.centralMarketForOwnMainLayoutButtonClose.performClick()
        idle()
        assertNull(screen(53))
        // Closing sends t 6 on screen 53.
        assertEquals(6, JSONObject(JNILib.takeReceived().single { it.guiId == 53 }.json).getInt("t"))
    }

    @Test
    fun marketCustomerSeesTheGoodsAndBuys() {
        serveItemCatalogue()
        // value_of_money 1500 shows as 1.500 ₽, and the last number of items, 4, comes back as the
        // slot of the buy.
        val screen = packet<GUICentralMarketForCustomer>(54, """{"shop_name":"Лавка","shop_number":3,"value_of_money":1500,"items":[7,1,500,4]}""")
        val row = firstRowOnceLoaded(screen.binding.centralMarketForCustomerItems)
        assertEquals("Лавка №3", screen.binding.centralMarketForCustomerTitle.text.toString())
        assertEquals("1.500 ₽", screen.binding.centralMarketForCustomerMoney.text.toString())
        assertEquals("Аптечка", row.findViewById<TextView>(R.id.central_market_shop_list_item_name).text.toString())

        row.findViewById<android.view.View>(R.id.central_market_shop_list_item_button_apply_buy).performClick()
        val buy = JSONObject(JNILib.takeReceived().single().json)
        // Buying sends t 1 with that slot.
        assertEquals(1, buy.getInt("t"))
        assertEquals(4, buy.getInt("slot"))

        screen.binding.centralMarketForCustomerButtonClose.performClick()
        idle()
        // Closing removes the screen.
        assertNull(screen(54))
    }
}
