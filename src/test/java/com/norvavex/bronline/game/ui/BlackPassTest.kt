/*
 * Drives the Black Pass banner (GUI 35) through JNIActivity under Robolectric. An engine packet
 * opens the banner through GUIManager, the test reads and clicks the composed semantics tree, and
 * JNILib.takeReceived collects what the screen sends back. Image loading and sending run off the
 * main thread, so node and received poll with a 10 s deadline and idle the main looper on each
 * round. The Compose dispatcher is freed before the activity is built, and packets sent during
 * setup are drained, so each test sees only its own packets.
 */
package com.norvavex.bronline.game.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNILib
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Black Pass screens as the engine opens them. */
@RunWith(RobolectricTestRunner::class)
class BlackPassTest {

    private lateinit var activity: JNIActivity

    @Before
    fun startGame() {
        freeComposeDispatcher()
        activity = Robolectric.buildActivity(JNIActivity::class.java).setup().get()
        JNILib.takeReceived()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The game's image archive (files/cdn/image.zip) holding a small PNG under each of [names]. */
    private fun imageArchive(vararg names: String) {
        // parentFile!!.mkdirs creates the cdn folder, so the output stream can open even when that
        // folder does not exist yet.
        val zip = File(activity.filesDir, "cdn/image.zip").apply { parentFile!!.mkdirs() }
        // use closes the zip stream, which writes the archive's central directory; a reader can
        // only list the entries once that is written.
        ZipOutputStream(zip.outputStream()).use { out ->
            names.forEach { name ->
                out.putNextEntry(ZipEntry(name))
                // Each entry gets a blank 4×8 ARGB PNG, which is enough to decode as an image.
                ImageIO.write(BufferedImage(4, 8, BufferedImage.TYPE_INT_ARGB), "png", out)
            }
        }
    }

    /** The semantics nodes of the activity's composed views. */
    private fun nodes(): List<SemanticsNode> {
        idle()
        return composeNodes(activity)
    }

    /** The node whose text is [label], waiting up to 10 s for background work. */
    private fun node(label: String): SemanticsNode {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round idles and lays out the tree again, so a node that appears after a
            // background load is found on a later pass; the first match wins.
            nodes().firstOrNull { label in it.texts() }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no \"$label\" shown" }
            Thread.sleep(20)
        }
    }

    /** The clickable nodes with no text: the banner's close button. */
    private fun closeButtons() = nodes().filter { SemanticsActions.OnClick in it.config && it.texts().isEmpty() }

    /** The packets the engine got, once there are any (the screens send them in the background). */
    private fun received(): List<JNILib.GuiPacket> {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            // takeReceived empties the queue, so a batch is returned only once, and a caller's
            // single() fails if the screen sent more than one packet in it.
            JNILib.takeReceived().takeIf { it.isNotEmpty() }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing sent" }
            Thread.sleep(20)
        }
    }

    @Test
    fun bannerShowsWithItsImagesAndShowPricesTellsTheEngineAndCloses() {
        imageArchive("img_bp_left_ch.png", "img_bp_right_ch.png")
        GUIManager.getInstance().onPacketIncoming(35, JSONObject("{}"))

        node("Новый сезон")
        node("BLACK PASS")
        // Invoking the OnClick action directly skips touch dispatch; on a clickable node the
        // action is non-null.
        node("ПОСМОТРЕТЬ ЦЕНЫ").config[SemanticsActions.OnClick].action!!.invoke()

        val sent = received().single()
        assertEquals(35, sent.guiId)
        // The prices button sends t 1, where the close button in the other test sends t 0.
        assertEquals(1, JSONObject(sent.json).getInt("t"))
        // Idling lets the fragment transaction that removes gui_35 run before the lookup.
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("gui_35"))
    }

    @Test
    fun bannerCloseButtonComesAfterThreeSecondsAndSendsZero() {
        imageArchive("img_bp_left_ch.png")
        GUIManager.getInstance().onPacketIncoming(35, JSONObject("{}"))
        node("Новый сезон")
        // Right after the banner shows, there is no clickable node without text yet.
        assertEquals(emptyList<SemanticsNode>(), closeButtons())

        // The banner counts the seconds in real time.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s; if the button never comes, single() below fails on an
        // empty list.
        while (closeButtons().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        closeButtons().single().config[SemanticsActions.OnClick].action!!.invoke()

        val sent = received().single()
        assertEquals(35, sent.guiId)
        assertEquals(0, JSONObject(sent.json).getInt("t"))
    }
}
