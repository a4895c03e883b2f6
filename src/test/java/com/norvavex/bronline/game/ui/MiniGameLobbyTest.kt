/*
 * Drives the mini-game screen of GUI 30 through JNIActivity. Engine packets go in through
 * GUIManager, each followed by a main-looper idle, and the JSON the screen sends back is read from
 * JNILib, keeping only GUI 30. The lobby is put on screen through the screen's view model and then
 * filled by packets. Its invite list and start confirmation appear as popup windows, which
 * popupText finds through Robolectric's window manager. The test walks invite, choose a player and
 * start, in that order, and checks the packet each step sends.
 */
package com.norvavex.bronline.game.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.gui.minigameevents.GUIMiniGameEvents
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsLobby
import com.norvavex.bronline.game.gui.minigameevents.UILayoutMiniGameEventsWaitForStart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The mini-game lobby of GUI 30 as the engine's packets fill it. */
@RunWith(RobolectricTestRunner::class)
class MiniGameLobbyTest {

    private lateinit var activity: JNIActivity

    @Before
    fun startGame() {
        activity = Robolectric.buildActivity(JNIActivity::class.java).setup().get()
        // Drains packets from startup, so sent() sees only what the lobby sends.
        JNILib.takeReceived()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun packet(guiId: Int, json: String) {
        GUIManager.getInstance().onPacketIncoming(guiId, JSONObject(json))
        idle()
    }

    /**
     * single fails if no packet, or more than one, for GUI 30 was queued; packets for other GUIs
     * are drained as well and dropped.
     */
    private fun sent(): JSONObject = JSONObject(JNILib.takeReceived().single { it.guiId == 30 }.json)

    /** The view showing [text] in the popups over the activity (the newest first), if one does. */
    private fun popupText(text: String): View? {
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The window list is reversed so the newest window is searched first; an older popup with
        // the same text is reached only if the newer ones lack it.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.reversed()
        return windows.firstNotNullOfOrNull { window ->
            window.measure(0, 0)
            window.layout(0, 0, 2000, 1000)
            find(window)
        }
    }

    @Test
    fun lobbyShowsThePlayersOfItsPacketsInvitesAndStarts() {
        // The first packet creates the gui_30 fragment that the lookup below finds.
        packet(30, """{"p":[0,0,0,0,0]}""")
        val screen = activity.supportFragmentManager.findFragmentByTag("gui_30") as GUIMiniGameEvents
        // No packet puts the lobby on screen (the code marks it unused): it comes in the way the
        // screen swaps its children; its players then come by packet.
        screen.miniGameEventsViewModel.setCurrentFragment(UILayoutMiniGameEventsLobby::class.java)
        idle()
        // After the swap the screen holds exactly one child fragment, the lobby.
        val lobby = screen.childFragmentManager.fragments.single() as UILayoutMiniGameEventsLobby

        packet(30, """{"t":1,"n":"Ivan_Petrov"}""")
        packet(30, """{"t":1,"n":"Oleg_K"}""")
        // Two joins (t 1) and then a leave (t 2) of Ivan_Petrov leave a single player, Oleg_K.
        packet(30, """{"t":2,"n":"Ivan_Petrov"}""")
        val players = lobby.binding.rv
        // The RecyclerView is laid out by hand so that a view holder exists for position 0;
        // without layout, findViewHolderForAdapterPosition returns null.
        players.measure(0, 0)
        players.layout(0, 0, 2000, 400)
        assertEquals(1, players.adapter!!.itemCount)
        assertEquals("Oleg_K", (players.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.toString())

        lobby.binding.invite.performClick()
        // The invite button sends t 2 and opens a dialog that stays up until the player list
        // arrives.
        assertEquals(2, sent().getInt("t"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // t 3 carries parallel arrays of names and ids, and the popup shows each pair as name
        // (id).
        packet(30, """{"t":3,"n":["Oleg"],"i":[42]}""")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        popupText("Oleg (42)")!!.performClick()
        // Choosing a player closes the list popup.
        assertNull(popupText("Oleg (42)"))
        val invite = sent()
        assertEquals(3, invite.getInt("t"))
        // The invite sends t 3 with the chosen id, 42, rather than the name.
        assertEquals(42, invite.getInt("i"))

        lobby.binding.start.performClick()
        // Start asks for confirmation in a popup first; only Да sends.
        popupText("Да")!!.performClick()
        idle()
        assertEquals(5, sent().getInt("t"))
        // After t 5 the screen swaps its only child for the wait-for-start layout.
        assertTrue(screen.childFragmentManager.fragments.single() is UILayoutMiniGameEventsWaitForStart)
    }
}
