/*
 * Tests KeyManager through the key dialog NEIZZIR shows on start, against a StubServer whose URL
 * setUp passes to NetworkRuntime through a system property. start builds the activity and reads
 * its private keyManager by reflection. It then waits until KolsonLibrary is loaded and storage is
 * ready, flushes the library's executor and idles the looper, and returns the key dialog. The
 * tests type keys, press buttons by their labels, and read the results from toasts,
 * SharedPreferences, status.txt and KolsonLibrary's premium flag. In none of these cases does a
 * refused, failed or cancelled check create status.txt.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norvavex.bronline.TestHost
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class KeyManagerTest {
    companion object {
        /** SupportCrash ends the process on a crash when no handler was there before it (a plain JVM has none). */
        @BeforeClass @JvmStatic
        fun keepUncaughtDefault() = TestHost.keepUncaughtDefault()
    }

    private lateinit var server: StubServer
    private lateinit var activity: AppCompatActivity
    private lateinit var keyManager: KeyManager

    @Before
    fun setUp() {
        server = StubServer.start(createTempDir(), 0)
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        TestHost.networkUp(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        server.stop()
    }

    /** NEIZZIR's start: its key dialog, then the library, whose result goes to onLibraryReady. */
    private fun start(): Dialog {
        val launcher = Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
        activity = launcher
        // keyManager is private in NEIZZIR, so reflection reads it, letting the tests call
        // activatePurchasedKey directly.
        keyManager = NEIZZIR::class.java.getDeclaredField("keyManager").apply { isAccessible = true }.get(launcher) as KeyManager
        waitFor { KolsonLibrary.isLibraryLoaded() && launcher.storageReady }
        // The library's one worker posts onLibraryReady after the load: once a later task has run, it is posted.
        (KolsonLibrary::class.java.getDeclaredField("EXEC").apply { isAccessible = true }.get(null) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the newest showing dialog with a text field, which is the key dialog, over any
        // dialog shown earlier.
        return ShadowDialog.getShownDialogs().last { it.isShowing && views(it.window!!.decorView).any { v -> v is EditText } }
    }

    /**
     * Works like NeizzirTest's waitFor but with a fixed 10 s and a plain idle, which runs only
     * what is already due without moving the clock.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /**
     * A plain text toast gives its text directly; a toast with a custom view falls back to the
     * first TextView inside it.
     */
    private fun toastText(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.let { views(it).filterIsInstance<TextView>().firstOrNull()?.text?.toString() }

    private fun waitForToast(): String? { waitFor { toastText() != null }; return toastText() }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun Dialog.field() = views(window!!.decorView).filterIsInstance<EditText>().single()
    private fun Dialog.click(label: String) =
        views(window!!.decorView).filterIsInstance<Button>().single { it.text.toString() == label }.performClick()

    private val statusFile get() = File(activity.filesDir, "NEIZZIR/status.txt")

    @Test
    fun savedKeyIsShownAndCheckedAtOnceAndTheServerRefusesIt() {
        // A twelve-character key is saved in MyPreferences before start, so the dialog fills it in
        // and checks it at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("key", "ABCDEFGHJKLM").commit()
        val dialog = start()
        assertTrue(KolsonLibrary.isLibraryLoaded())
        assertTrue(dialog.isShowing)
        assertEquals("ABCDEFGHJKLM", dialog.field().text.toString())
        // The server refuses the key, and afterwards the dialog stays open, with no status.txt and
        // no premium.
        assertEquals("Неверный ключ", waitForToast())
        assertTrue(dialog.isShowing)
        assertFalse(statusFile.exists())
        assertFalse(KolsonLibrary.isPremiumUser())
    }

    @Test
    fun typedKeysAreRefusedWithTheCodesMessages() {
        val dialog = start()
        dialog.field().setText("SHORT")
        dialog.click("Проверить ключ")
        assertEquals("Неверный формат запроса", waitForToast())
        // The typed key is saved even though the server rejects its format.
        assertEquals("SHORT", KeyManager.readSavedKey(activity))

        ShadowToast.reset()
        // With the server stopped, the next check ends in the network failure message.
        server.stop()
        dialog.field().setText("ABCDEFGHJKLM")
        dialog.click("Проверить ключ")
        assertEquals("Проблемы с сетью или сервером", waitForToast())
        assertFalse(statusFile.exists())
    }

    @Test
    fun cancelStopsARunningCheck() {
        val dialog = start()
        dialog.field().setText("ABCDEFGHJKLM")
        dialog.click("Проверить ключ")
        dialog.click("Отменить проверку")
        // Read without waiting, because the click shows the cancel toast at once.
        assertEquals("Проверка отменена", toastText())
        ShadowToast.reset()
        // The real sleep gives the cancelled request time to end; idling after it shows that no
        // late result toast arrives and that the field is enabled again.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, toastText())
        assertTrue(dialog.field().isEnabled)
    }

    @Test
    fun helpGameAndExit() {
        val dialog = start()
        dialog.click("Помощь")
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://t.me/sample_support_bot", help.dataString)
        dialog.click("В игру")
        assertEquals(JNIActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        dialog.click("Выход")
        // The exit button finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchasedKeyIsActivatedOnlyWhenSavedAndConfirmed() {
        start()
        KeyManager.writeSavedKey(activity, "ABCDEFGHJKLM")
        var failure: String? = null
        // The purchased key differs from the saved one, so key_changed comes back at once, without
        // waiting on the server.
        keyManager.activatePurchasedKey("MNPQRSTUVWXY", { failure = "success" }, { failure = it })
        assertEquals("key_changed", failure)
        failure = null
        // With the same key as the saved one, the check goes to the server, which refuses it as
        // invalid_key, so nothing is activated.
        keyManager.activatePurchasedKey("ABCDEFGHJKLM", { failure = "success" }, { failure = it })
        waitFor { failure != null }
        assertEquals("invalid_key", failure)
        assertFalse(statusFile.exists())
    }
}
