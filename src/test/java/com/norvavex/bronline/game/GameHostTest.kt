/*
 * Checks that the game activity starts with the native library loaded, hosts the GUI layer and
 * routes touches, and that packets pass both ways between the GUI manager and the engine. Incoming
 * packets are handed to GUIManager directly and the main looper is run before checking. Outgoing
 * ones are read back with JNILib.takeReceived, which drains them.
 */
package com.norvavex.bronline.game

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.norvavex.bronline.R
import com.norvavex.bronline.game.common.ErrorNotification
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.gui.brDialogMenu.BrDialogMenuActionsWithJson
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerFragment
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.KolsonMultiTouch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameHostTest {

    /** Starts the game as NEIZZIR does, with the native library loaded first. */
    private fun startGame(): JNIActivity {
        // The library is loaded before the activity is built.
        KolsonLibrary.loadKolsonLibrary(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(JNIActivity::class.java).setup().get()
    }

    @Test
    fun gameActivityStartsAndHostsTheGuiLayer() {
        val activity = startGame()
        // getContext hands out the running activity itself.
        assertSame(activity, JNIActivity.getContext())
        // The GUI layer is attached to the activity's view tree under its own id.
        assertSame(activity.parentLayout, activity.findViewById(activity.parentLayout.id))
        // A touch on the game surface goes to the native library (its stand-in takes none).
        val surface = activity.findViewById<View>(R.id.game_surface)
        assertTrue(shadowOf(surface).onTouchListener is KolsonMultiTouch)
        // false because the surface's listener does not consume the down event at (10, 20).
        assertFalse(surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0)))
    }

    @Test
    fun notificationPacketShowsItsText() {
        startGame()
        ErrorNotification(GUIManager.getInstance()).showErrorNotification("Сервер недоступен")
        // Runs what was posted to the main thread, the toast included, before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Сервер недоступен", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laterPacketsGoToTheOpenScreenInsteadOfOpeningAnother() {
        val activity = startGame()
        // Two packets for screen 61 with different URLs; the second must not open a second screen.
        for (video in listOf("v0", "v1")) {
            GUIManager.getInstance().onPacketIncoming(61, JSONObject().put("url", "https://video.example/$video"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val screens = activity.supportFragmentManager.fragments.filter { it.tag == "gui_61" }
        assertEquals(1, screens.size)
        // The open screen keeps the first URL.
        assertEquals("https://video.example/v0", (screens[0] as VideoPlayerFragment).viewModel.uiState.value.uri)
    }

    @Test
    fun screenJsonReachesTheEngine() {
        startGame()
        // Drains what startup sent, so single() below sees only the packet from putJSONObject.
        JNILib.takeReceived()
        BrDialogMenuActionsWithJson().putJSONObject(2)
        val packet = JNILib.takeReceived().single()
        // The argument 2 arrives as t on screen 14.
        assertEquals(14, packet.guiId)
        assertEquals(2, JSONObject(packet.json).getInt("t"))
    }
}
