/*
 * Opens a Compose screen through GUIManager in JNIActivity and checks what it sends back through
 * JNILib; here that screen is the video player of GUI 61. Unlike the other screen tests, node
 * looks a label up once without polling, so whatever it finds must be present after a single
 * main-looper idle. A label can match either a node's text or its content description.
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Compose screens as the engine opens them: their texts show and their buttons reach the engine. */
@RunWith(RobolectricTestRunner::class)
class GameUiTest {

    private lateinit var activity: JNIActivity

    @Before
    fun startGame() {
        freeComposeDispatcher()
        activity = Robolectric.buildActivity(JNIActivity::class.java).setup().get()
        // Drains packets sent while the activity started, so the single() below sees only the
        // close packet.
        JNILib.takeReceived()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(guiId: Int, json: String) {
        GUIManager.getInstance().onPacketIncoming(guiId, JSONObject(json))
        idle()
    }

    /** The node whose text or description is [label], in every composed view of the activity. */
    private fun node(label: String): SemanticsNode {
        // first throws NoSuchElementException at once when nothing matches; it does not wait.
        return composeNodes(activity).first { node ->
            label in node.texts() + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
    }

    private fun click(label: String) {
        node(label).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun videoPlayerShowsAndItsCloseButtonReportsTheWatchedTime() {
        open(61, """{"url":""}""")
        // Closing right after opening means no time was watched, so the close packet carries time
        // 0.
        click("close")
        // There is no waiting here: the close packet must already be queued once the click's idle
        // has run.
        val sent = JNILib.takeReceived().single()
        assertEquals(61, sent.guiId)
        assertEquals(0, JSONObject(sent.json).getInt("time"))
    }
}
