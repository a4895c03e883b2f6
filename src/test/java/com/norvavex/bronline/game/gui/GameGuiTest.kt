package com.norvavex.bronline.game.gui

import android.os.Looper
import androidx.fragment.app.Fragment
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.gui.minigameevents.GUIMiniGameEvents
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsChooseGameRole
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsWaitForStart
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerFragment
import org.json.JSONObject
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

    private lateinit var activity: JNIActivity

    @Before
    fun startGame() {
        activity = Robolectric.buildActivity(JNIActivity::class.java).setup().get()
        JNILib.takeReceived()
    }

    /** Hands [json] to the manager as the engine would and returns the screen it opened. */
    private inline fun <reified F : Fragment> packet(guiId: Int, json: String): F {
        GUIManager.getInstance().onPacketIncoming(guiId, JSONObject(json))
        idle()
        return activity.supportFragmentManager.findFragmentByTag("gui_$guiId") as F
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screen(guiId: Int) = activity.supportFragmentManager.findFragmentByTag("gui_$guiId")

    @Test
    fun videoPlayerPlaysTheUrlAndReportsTheWatchedTimeOnClose() {
        val screen = packet<VideoPlayerFragment>(61, """{"url":"https://video.example/v1"}""")
        assertEquals("https://video.example/v1", screen.viewModel.uiState.value.uri)

        screen.viewModel.saveTime(7)
        screen.viewModel.sendCloseScreen(7, false)
        idle()

        assertNull(screen(61))
        val sent = JNILib.takeReceived().single()
        assertEquals(61, sent.guiId)
        assertEquals(7, JSONObject(sent.json).getInt("time"))
    }

    @Test
    fun miniGamesQueueForTheChosenGameAndTellTheEngineOnClose() {
        val screen = packet<GUIMiniGameEvents>(30, """{"p":[3,1,0,2,4]}""")
        val chooser = screen.childFragmentManager.fragments.single() as UILayoutMiniGameEventsChooseGameRole
        val tiles = chooser.binding.rvHalloweenChooseGameRole
        tiles.measure(0, 0)
        tiles.layout(0, 0, 2000, 400)
        val tile = tiles.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Игроков в очереди: 1", tile.findViewById<android.widget.TextView>(com.norvavex.bronline.R.id.tv_halloween_choose_tile_queue).text)

        tile.performClick()
        chooser.binding.btnHalloweenChooseGameRoleNext.performClick()
        idle()
        val join = JSONObject(JNILib.takeReceived().single { it.guiId == 30 }.json)
        assertEquals(0, join.getInt("t"))
        assertEquals(1, join.getInt("g"))

        GUIManager.getInstance().onPacketIncoming(30, JSONObject("""{"t":0,"s":5}"""))
        idle()
        val waiting = screen.childFragmentManager.fragments.single() as UILayoutMiniGameEventsWaitForStart
        assertEquals("Игроков в очереди: 5", waiting.binding.tvHalloweenWaitForStartInfo.text.toString())

        GUIManager.getInstance().closeFragment(30)
        idle()
        assertNull(screen(30))
        assertTrue(JNILib.takeReceived().single().closed)
    }
}
