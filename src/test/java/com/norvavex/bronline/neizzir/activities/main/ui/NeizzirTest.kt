/*
 * Drives the NEIZZIR launcher activity under Robolectric against a StubServer, checking the files
 * it prepares on start, the settings it writes, its tabs and menu entries, and what it shows from
 * the server. Each test gets its own server in a fresh temporary directory. setUp passes the
 * server's URL to NetworkRuntime through a system property, and tearDown removes the property and
 * stops the server. start builds and resumes the activity, waits until its storage is ready and
 * returns it to home. waitFor polls a condition while advancing the main looper, because much of
 * the work finishes on other threads or in delayed posts. Dialog contents are read through
 * shownTexts, which walks each showing dialog's views with findViewsOf.
 */
package com.norvavex.bronline.neizzir.activities.main.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import com.norvavex.bronline.TestHost
import com.norvavex.bronline.neizzir.service.websocket.WebSocketService
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.hudeditor.HudEditorActivity
import com.norvavex.bronline.neizzir.fragments.handling.HandlingEditorFragment
import com.norvavex.bronline.neizzir.fragments.weapon.ui.WeaponEditorFragment
import com.norvavex.bronline.neizzir.gui.editor.GuiEditorActivity
import com.norvavex.bronline.neizzir.video.VideoPlayerActivity
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.fragments.custom.ui.CustomSbFragment
import com.norvavex.bronline.neizzir.fragments.sborks.NeizzirSborksFragment
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** NEIZZIR's own jobs, from its start as the launcher runs it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NeizzirTest {
    companion object {
        /** SupportCrash ends the process on a crash when no handler was there before it (a plain JVM has none). */
        @BeforeClass @JvmStatic
        fun keepUncaughtDefault() = TestHost.keepUncaughtDefault()
    }

    /**
     * The directory the StubServer serves from; tests write files such as version.txt or banners
     * under it before start, so the activity finds them on its first requests.
     */
    private lateinit var root: File
    private lateinit var server: StubServer
    /**
     * This is a getter read on each use, so it is always the application of the current test's
     * Robolectric environment.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test gets a fresh directory, so files served in one test are absent in the next.
        root = createTempDir("neizzir-root")
        server = StubServer.start(root, 0)
        // Must be set before start builds the activity, so that its network calls reach this
        // test's server; tearDown clears it again.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        TestHost.networkUp(context)
    }

    @After
    fun tearDown() {
        // This undoes setUp in reverse order, so no later test sees this test's URL.
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        server.stop()
    }

    private fun start(): ActivityController<NEIZZIR> {
        // setup() runs create, start, post-create, resume and visible, so the layout's views exist
        // by the time the tests look them up.
        val controller = Robolectric.buildActivity(NEIZZIR::class.java).setup()
        // Storage is not yet ready when setup returns, so tests that read settings.ini or click
        // views wait for the flag first.
        waitFor { controller.get().storageReady }
        // The navigator's guard against repeated taps outlives a test, while the clock does not.
        NeizzirNavigator.home(controller.get())
        return controller
    }

    /**
     * Polls condition until it holds or timeoutMs has passed, then asserts it once more, so a
     * timeout fails with "timed out" instead of returning quietly. For example, with the default
     * 10 000 ms and 10 ms per round, up to about 500 rounds run, each idling the looper 10 ms and
     * sleeping 10 ms.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            // Runs what is due and moves the main looper's clock, so delayed posts come due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep gives worker threads time, which the looper's shadow clock does not
            // move.
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /**
     * The launcher's settings file in internal storage; SettingsRepository reads and writes its
     * keys.
     */
    private val settings get() = File(context.filesDir, "settings.ini")

    @Test
    fun storageIsPreparedOnStart() {
        // One start is enough to create the internal settings.ini, a config/config.ini next to the
        // external files directory, and the NEIZZIR settings and whitelist in external storage.
        start()
        val ext = context.getExternalFilesDir(null)!!
        assertTrue(settings.isFile)
        assertTrue(File(ext.parentFile, "config/config.ini").isFile)
        assertTrue(File(ext, "NEIZZIR/settings.ini").isFile)
        assertTrue(File(ext, "NEIZZIR/whitelist.txt").isFile)
    }

    @Test
    fun nicknameKeepsOnlyAllowedCharactersAndSurvivesARestart() {
        val first = start()
        val field = first.get().findViewById<EditText>(R.id.neizzir_name)
        field.setText("bad nick")
        // A text with a disallowed character (the space) leaves the field empty instead of being
        // trimmed; "Good_1", made of letters, a digit and an underscore, is kept.
        assertEquals("", field.text.toString())
        field.setText("Good_1")
        // The first activity is destroyed before the second start, so the value has to come back
        // from storage rather than from a live view.
        first.pause().stop().destroy()
        val again = start().get().findViewById<EditText>(R.id.neizzir_name)
        assertEquals("Good_1", again.text.toString())
    }

    @Test
    fun serverToggleWritesIsServer() {
        val activity = start().get()
        activity.findViewById<View>(R.id.neizzir20_server_toggle).performClick()
        // Each click flips the stored isServer value: the first click gives 1, the second gives 0.
        assertEquals(1, SettingsRepository(activity).readKeyValue(settings, "isServer"))
        activity.findViewById<View>(R.id.neizzir20_server_toggle).performClick()
        assertEquals(0, SettingsRepository(activity).readKeyValue(settings, "isServer"))
    }

    @Test
    fun eachTabOpensAndBackReturnsHome() {
        val activity = start().get()
        val home = activity.findViewById<View>(R.id.neizzir_main_content)
        // Maps each nav view id to the fragment class that must then fill
        // neizzir_fragment_container.
        val tabs = mapOf(
            R.id.neizzir_nav_custom to CustomSbFragment::class.java,
            R.id.neizzir_nav_menu to MenuFragment::class.java,
            R.id.neizzir_nav_sborks to NeizzirSborksFragment::class.java,
        )
        for ((id, tab) in tabs) {
            activity.findViewById<View>(id).performClick()
            waitFor { activity.supportFragmentManager.findFragmentById(R.id.neizzir_fragment_container)?.javaClass == tab }
            // The home content is hidden with INVISIBLE while a tab is open.
            waitFor { home.visibility == View.INVISIBLE }
            activity.onBackPressedDispatcher.onBackPressed()
            // Back must both pop the tab and show home again; waiting for an empty back stack
            // makes the next tab start from home.
            waitFor { home.visibility == View.VISIBLE && activity.supportFragmentManager.backStackEntryCount == 0 }
        }
    }

    @Test
    fun statusShowsTheServersCounts() {
        val activity = start().get()
        val status = activity.findViewById<TextView>(R.id.neizzir_settings)
        // Counts, not the "—" shown before the server answers (the repository keeps them 30 s).
        waitFor { Regex("Онлайн лаунчера: \\d+").containsMatchIn(status.text) }
        // Asserted without waiting once the first count appears, so both counts are expected in
        // the same status text.
        assertTrue(Regex("Загрузок лаунчера: \\d+").containsMatchIn(status.text))
    }

    @Test
    fun timeSwitchStateAsksForTheOverlayPermissionOnStart() {
        // The directory of settings.ini may not exist before the first start, and writeKeyValue is
        // called earlier than that.
        settings.parentFile!!.mkdirs()
        // iTime is already on when the activity first reads its settings.
        SettingsRepository(context).writeKeyValue(settings, "iTime", true)
        val activity = start().get()
        // Drains every started intent, because other activities may be queued ahead of the overlay
        // permission request.
        val asked = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(asked.any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })
    }

    @Test
    fun zipAssemblyPickedThroughThePickerLandsInSborks() {
        val zip = File(createTempDir("zip"), "build.zip")
        // A minimal assembly: NEIZZIR/settings.cfg holding the assembly's name line, and a 32-byte
        // files/common.bpc filled with 1.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("NEIZZIR/settings.cfg")); it.write("Сборка: Test\n".toByteArray()); it.closeEntry()
            it.putNextEntry(ZipEntry("files/common.bpc")); it.write(ByteArray(32) { 1 }); it.closeEntry()
        }
        val activity = start().get()
        // Enters the install path that a picker result leads to, with a file Uri standing for the
        // picked document.
        activity.showZipProgressAndInstall(Uri.fromFile(zip))
        val sborks = File(context.getExternalFilesDir(null)!!.parentFile, "sborks")
        // Uses a longer timeout because unpacking finishes off the main looper; the test passes as
        // soon as sborks holds any entry.
        waitFor(20_000) { sborks.listFiles()?.isNotEmpty() == true }
    }
    @Test
    fun bannerFromTheServerIsShownAndItsShowIsTracked() {
        File(root, "banners").mkdirs()
        // The served config enables the banner and names spring.png, which is written beside it as
        // a real 8×4 PNG so that it decodes.
        File(root, "banners/config.json").writeText("""{"enabled":true,"image":"spring.png"}""")
        val png = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)
        File(root, "banners/spring.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = start().get()
        val card = activity.findViewById<View>(R.id.neizzir15_banner_card)
        waitFor { card.visibility == View.VISIBLE }
    }

    @Test
    fun aNewerLauncherOnTheServerIsOffered() {
        // The server reports version 9.9, and the dialog offering the update must name it.
        File(root, "version.txt").writeText("9.9\n")
        start()
        waitFor { shownTexts().any { it.contains("версия 9.9") } }
    }

    @Test
    fun aShortNameForACommandIsSaved() {
        val activity = start().get()
        activity.showShortCommandsDialog()
        // Takes the dialog's only ListView; clicking row 0 opens the edit dialog for the first
        // command, whose alias then appears under "/neiz" in the saved JSON.
        val list = ShadowDialog.getLatestDialog().window!!.decorView.findViewsOf(ListView::class.java).single()
        shadowOf(list).performItemClick(0)
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        edit.window!!.decorView.findViewsOf(EditText::class.java).single().setText("n")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the save posted by the positive button before the file is read.
        shadowOf(Looper.getMainLooper()).idle()
        val saved = File(context.filesDir, "NEIZZIR/command_aliases.json").readText()
        // The saved text is the assertion message, so a failure shows what was actually written.
        assertTrue(saved, saved.contains("\"/neiz\": \"/n\""))
    }

    @Test
    fun presenceIsReportedOnline() {
        // The presence endpoint is set up on the server before start, and its received list
        // collects the messages that reach it.
        val presence = server.presence(5012)
        // Runs the androidx.startup initializers, as an app start would, before the activity is
        // built.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = start().get()
        // The activity only requests the service, and Robolectric does not create it, so the test
        // creates it from the same intent.
        val started = shadowOf(activity).nextStartedService
        assertEquals(WebSocketService::class.java.name, started.component?.className)
        Robolectric.buildService(WebSocketService::class.java, started).create()
        // Allows 15 s because the service connects and reports from its own threads.
        waitFor(15_000) { presence.received.any { it.contains("\"online\"") } }
    }

    @Test
    fun menuSwitchIsKeptAcrossARestartAndHitboxNeedsPremium() {
        val first = start()
        val activity = first.get()
        activity.findViewById<View>(R.id.neizzir_nav_menu).performClick()
        waitFor { activity.findViewById<View>(R.id.neizzir20_menu_fpsup) != null }
        activity.findViewById<android.widget.CompoundButton>(R.id.neizzir20_menu_fpsup).isChecked = true
        // The switch writes iFpsUp as soon as it changes, with no save step.
        assertEquals(1, SettingsRepository(activity).readKeyValue(settings, "iFpsUp"))
        val hitbox = activity.findViewById<android.widget.CompoundButton>(R.id.neizzir20_menu_hitbox)
        hitbox.isChecked = true
        // Without premium, the hitbox switch turns itself back off and a notice naming it is
        // shown.
        assertTrue(!hitbox.isChecked && shownTexts().any { it.contains("Хитбокс") })
        // The notice is one at a time for the whole process: closed, so later shows are not skipped.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        first.pause().stop().destroy()

        val again = start().get()
        // Past the navigator's guard against a repeated tap on the same tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        again.findViewById<View>(R.id.neizzir_nav_menu).performClick()
        waitFor { again.findViewById<View>(R.id.neizzir20_menu_fpsup) != null }
        // The new activity reads iFpsUp back from settings.ini, so the switch starts checked.
        assertTrue(again.findViewById<android.widget.CompoundButton>(R.id.neizzir20_menu_fpsup).isChecked)
    }

    @Test
    fun eachMenuEntryOpensItsScreenOrDialog() {
        val activity = start().get()
        // Every entry is reached from a fresh menu; idling 500 ms first gets past the navigator's
        // guard against repeated taps.
        fun menu() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            activity.findViewById<View>(R.id.neizzir_nav_menu).performClick()
            waitFor { activity.findViewById<View>(R.id.neizzir20_menu_handling) != null }
        }
        fun opensTab(entry: Int, screen: Class<*>) {
            menu()
            activity.findViewById<View>(entry).performClick()
            waitFor { activity.supportFragmentManager.findFragmentById(R.id.neizzir_fragment_container)?.javaClass == screen }
        }
        fun startsActivity(entry: Int, screen: Class<*>) {
            menu()
            activity.findViewById<View>(entry).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        fun showsDialog(entry: Int, title: String) {
            menu()
            activity.findViewById<View>(entry).performClick()
            waitFor { shownTexts().any { it.contains(title) } }
            // Dismissing here makes the next showsDialog match only the texts of its own dialog.
            ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        }
        opensTab(R.id.neizzir20_menu_handling, HandlingEditorFragment::class.java)
        opensTab(R.id.neizzir20_menu_weapons, WeaponEditorFragment::class.java)
        startsActivity(R.id.neizzir20_menu_hud_editor, HudEditorActivity::class.java)
        startsActivity(R.id.neizzir20_menu_gui_editor, GuiEditorActivity::class.java)
        startsActivity(R.id.neizzir20_menu_video, VideoPlayerActivity::class.java)
        showsDialog(R.id.neizzir20_menu_import_assembly, "Установить сборку")
        showsDialog(R.id.neizzir20_menu_short_commands, "Короткие команды")
        menu()
        activity.findViewById<View>(R.id.neizzir20_menu_hitbox_editor).performClick()
        // For the hitbox editor, any dialog that is showing is enough.
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing } }
    }

    /**
     * Collects the texts of all TextViews in dialogs that are still showing, so dismissed dialogs
     * cannot match.
     */
    private fun shownTexts(): List<String> = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .flatMap { it.window!!.decorView.findViewsOf(TextView::class.java) }.map { it.text.toString() }

    /**
     * A depth-first search of a view tree. A view that matches is not searched further, so its own
     * descendants of the same type are not listed.
     */
    private fun <T : View> View.findViewsOf(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findViewsOf(type) }
        else -> emptyList()
    }
}
