package com.norvavex.bronline.game.gui

import android.os.Looper
import androidx.fragment.app.Fragment
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
}
