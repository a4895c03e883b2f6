/*
 * Drives the whole NEIZZIR activity against a StubServer. The test goes from the Menu tab into the
 * particle editor, then through edits, export, reset all, import, one Play and a single-effect
 * reset. setUp starts the server on a temp folder, points NetworkRuntime at it by system property
 * and marks the network up, and tearDown undoes these steps. Edits are checked through
 * ParticleRepository's store, whose encode gives comparable text, and the Play stage reads the
 * particle.cfg that startGame writes.
 */
package com.norvavex.bronline.neizzir.editors

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.norvavex.bronline.R
import com.norvavex.bronline.TestHost
import com.norvavex.bronline.neizzir.LauncherNickname
import com.norvavex.bronline.neizzir.activities.main.game.GameStarter
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import com.norvavex.bronline.neizzir.activities.main.ui.NeizzirNavigator
import com.norvavex.bronline.neizzir.fragments.particle.ParticleColumn
import com.norvavex.bronline.neizzir.fragments.particle.ParticleFile
import com.norvavex.bronline.neizzir.fragments.particle.ParticleNames
import com.norvavex.bronline.neizzir.fragments.particle.ParticleRepository
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** The particle editor from NEIZZIR's Menu tab, up to the particle.cfg that the next Play writes. */
@RunWith(RobolectricTestRunner::class)
class ParticleEditorTest {
    /**
     * Started fresh in setUp for each test and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        TestHost.keepUncaughtDefault()
        server = StubServer.start(createTempDir(), 0)
        // The stub server's URL goes into the property named by NetworkRuntime.STUB_PROPERTY, and
        // tearDown clears it again.
        System.setProperty(NetworkRuntime.STUB_PROPERTY, server.url())
        TestHost.networkUp(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        TestHost.forgetFileProviderFolders()
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
        server.stop()
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Runs the main looper, its clock moving, until [done] holds (past the navigator's guards too). */
    private fun waitFor(done: () -> Boolean) {
        // A 60-second limit in real time. Each pass moves the looper clock 50 ms, so delayed posts
        // and timers run while the test waits.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // A further 500 ms of looper time after the condition holds runs work that was queued just
        // as it became true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun View.text(text: String) = all().first { it is TextView && it.text == text }
    private fun View.click(description: String) = all().first { it.contentDescription == description }.performClick()
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The field after the label that starts with [title]. */
    private fun View.field(title: String): EditText {
        val views = all()
        // Field labels are the title, a newline and more text, so matching on the title plus a
        // newline does not hit a longer title with the same start. The field is the first EditText
        // after that label.
        return views.drop(views.indexOfFirst { it is TextView && it.text.startsWith("$title\n") }).first { it is EditText } as EditText
    }

    @Test
    fun twoEffectsEditedExportedImportedResetAndWrittenByTheNextPlay() {
        val activity = Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
        waitFor { activity.storageReady }
        NeizzirNavigator.home(activity)
        val screen = activity.findViewById<ViewGroup>(R.id.neizzir_fragment_container)
        val store = ParticleRepository.store(activity)
        activity.findViewById<View>(R.id.neizzir_nav_menu).performClick()
        waitFor { activity.findViewById<View>(R.id.neizzir20_menu_particle) != null }
        activity.findViewById<View>(R.id.neizzir20_menu_particle).performClick()
        waitFor { screen.all().any { it is TextView && it.text == "Редактор частиц" } }
        val stock = ParticleFile.parse(ParticleRepository.stock(activity)).effects.map { ParticleNames.title(it.name) }
        // The stock file holds 90 effects, and the list must show every one of them by its display
        // title.
        assertEquals(90, stock.size)
        assertTrue(stock.all { title -> screen.all().any { it is TextView && it.text == title } })

        fun open(title: String) {
            // A title sits inside a clickable row, which is found by climbing the parents.
            screen.text(title).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
            waitFor { screen.all().any { it is TextView && it.text == "Пресеты" } }
        }
        fun back() { screen.click("Назад"); waitFor { screen.all().none { it is TextView && it.text == "Пресеты" } } }

        open("Искры")
        screen.field("Красный").setText("200")
        // A valid value is saved at once, and this snapshot shows that the invalid 300 below
        // changes nothing.
        val saved = store.load().encode()
        screen.field("Красный").setText("300")
        // 300 is outside 0 to 255, so the field shows an error and the store keeps 200.
        assertEquals("Допустимо от 0 до 255", screen.field("Красный").error)
        assertEquals(saved, store.load().encode())
        screen.all().first { it is Button && it.text.startsWith("Крупнее") }.performClick()
        // The size button sets the start size to 2, and the store records both RADIUS and
        // EXPANSION as 2.
        assertEquals("2", screen.field("Начальный размер").text.toString())
        back()
        open("Кровь")
        screen.field("Время жизни").setText("5000")
        back()
        val edits = store.load()
        assertEquals(mapOf("RED" to "200", "RADIUS" to "2", "EXPANSION" to "2"), edits.of("SPARK").mapKeys { it.key.name })
        assertEquals(mapOf("LIFESPAN" to "5000"), edits.of("BLOOD").mapKeys { it.key.name })

        // Export, reset of all, then import of the exported file through the document picker.
        fun pick(choice: String, file: File) {
            screen.click("Экспорт и импорт файла")
            dialog().all().first { card -> card is MaterialCardView && card.all().any { it is TextView && it.text == choice } }.performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        val exported = File(activity.cacheDir, "particle-export.cfg")
        pick("Экспорт", exported)
        waitFor { exported.length() > 0 }
        screen.click("Сбросить все к стоку")
        // Reset all asks for confirmation, and the store is empty only after that button is
        // pressed.
        dialog().text("Сбросить").performClick()
        assertTrue(store.load().isEmpty)
        pick("Импорт", exported)
        waitFor { dialog().all().any { it is TextView && it.text == "Импортировать" } }
        dialog().text("Импортировать").performClick()
        // The import brings back exactly the edits held before the export, compared by their
        // encoded form.
        waitFor { store.load().encode() == edits.encode() }

        // The next Play lays the edits into the game's particle.cfg.
        val ext = activity.getExternalFilesDir(null)!!
        LauncherNickname.save(activity, "Tester")
        File(ext, "NeizzirInstaller.apk").writeText("apk")
        // 1600L shl 20 is 1600 MiB (1,677,721,600 bytes), and the patch index served below lists
        // cache.bin at the same size.
        RandomAccessFile(File(ext, "NEIZZIR/cache.bin").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(1600L shl 20) }
        File(server.root, "patch_index.json").writeText(
            """{"hash_commit":"1_base_100","files":[{"path":"/files/NEIZZIR/cache.bin","filesize":${1600L shl 20}}]}"""
        )
        activity.startGame()
        // Waits until GameStarter.isStarting is false again, after which particle.cfg has been
        // written.
        waitFor { !GameStarter.isStarting }
        // Maps each line's first word to all of its space-separated fields, so a column's index
        // picks that column's value.
        val game = File(ext, "data/particle.cfg").readLines().associate { it.substringBefore(' ') to it.split(' ') }
        assertEquals("200", game.getValue("SPARK")[ParticleColumn.RED.index])
        assertEquals("5000", game.getValue("BLOOD")[ParticleColumn.LIFESPAN.index])

        // Reset of one effect gives it back its stock values.
        open("Искры")
        screen.click("Сбросить эффект к стоку")
        // After the reset, red shows the stock 1.0, and only SPARK's overrides are dropped while
        // BLOOD's stay.
        assertEquals("1.0", screen.field("Красный").text.toString())
        assertTrue(store.load().of("SPARK").isEmpty() && store.load().of("BLOOD").isNotEmpty())
    }
}
