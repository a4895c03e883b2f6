/*
 * Starts the NEIZZIR activity against a local content server and lets its main looper run for
 * three seconds. It then draws the screen and every shown dialog into one bitmap, saves it as a
 * PNG and prints the texts each window shows. The server URL travels through a system property;
 * the finally block always clears it and stops the server.
 */
package com.norvavex.bronline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/**
 * The program's start (README): NEIZZIR under Robolectric, its hosts pointed at the stand-in
 * server (content root: -Dneizzir.root, default target/stub-content), a PNG of its first screen with the
 * dialogs over it (target/neizzir-start.png), and the texts it shows. Not one of the tests: it is
 * run by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h420dp-land-xhdpi")
class StartNeizzir {
    companion object {
        /** SupportCrash ends the process on a crash when no handler was there before it (a plain JVM has none). */
        @BeforeClass @JvmStatic
        fun keepUncaughtDefault() = TestHost.keepUncaughtDefault()
    }

    @Test
    fun start() {
        // mkdirs lets the server start even when the content folder does not exist yet.
        val root = File(System.getProperty("neizzir.root") ?: "target/stub-content").apply { mkdirs() }
        val server = StubServer.start(root, 0)
        // Set before the activity is built and cleared in finally, so later runs in the same JVM
        // don't inherit it.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        try {
            val activity = Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
            // A fixed three seconds of wall time, not a condition. The looper is run every 20 ms
            // so that work finished on other threads can post its results to the main thread.
            val end = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val screen = activity.window.decorView
            // The screen comes first, then only the dialogs that are still showing and have a
            // window, in the order they were shown.
            val windows = listOf(screen) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
            // coerceAtLeast(1) is needed because createBitmap throws on a zero width or height.
            // With the configured 900×420 dp at xhdpi the bitmap is 1800×840 pixels.
            val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            windows.forEachIndexed { i, window ->
                if (i > 0) {
                    // Dims everything drawn so far, earlier dialogs included, with black at alpha
                    // 120 of 255.
                    canvas.drawColor(Color.argb(120, 0, 0, 0))
                    canvas.save()
                    // Centres the dialog: a dialog 600 px wide on the 1800 px screen is moved 600
                    // px right.
                    canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
                }
                window.draw(canvas)
                // Undoes the translation so each dialog is centred from the origin rather than
                // from the previous one's offset.
                if (i > 0) canvas.restore()
            }
            val png = File("target/neizzir-start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("NEIZZIR started; screen written to ${png.absolutePath}")
            windows.forEachIndexed { i, window ->
                println(if (i == 0) "-- screen --" else "-- dialog --")
                texts(window).forEach { println(it) }
            }
        } finally {
            System.clearProperty(NetworkRuntime.STUB_PROPERTY)
            server.stop()
        }
    }

    /**
     * Walks the tree depth first and skips a view that is not VISIBLE along with all its children.
     * A TextView gives its text, or its hint in brackets when the text is blank, or nothing when
     * both are missing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull((view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString()?.let { "[$it]" }))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
