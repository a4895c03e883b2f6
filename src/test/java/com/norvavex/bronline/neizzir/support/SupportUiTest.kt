/*
 * Tests the support report under Robolectric: each test starts a StubServer in the app cache,
 * passes its URL to the app through the neizzir.stub system property, writes the server's
 * support/tokens.txt, starts NEIZZIR and presses its «Поддержка» button. report() waits for the
 * dialog that lists «Находки:» and takes the newest zip from the app's external support folder.
 * Each test then presses one of that dialog's buttons and checks that the same bytes reach the
 * server (positive), a picked document (neutral) or a shared content URI (negative). startStub
 * sets root and stub, and report sets activity, so every test must call report first.
 */
package com.norvavex.bronline.neizzir.support

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.norvavex.bronline.TestHost
import com.norvavex.bronline.neizzir.activities.main.ui.NEIZZIR
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SupportUiTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var root: File
    private lateinit var stub: StubServer
    /**
     * Set only by report(); reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: NEIZZIR

    companion object {
        /**
         * SupportCrash hands a crash on to the handler that was there before it, and ends the
         * process when there is none (a plain JVM has none): keep the test JVM's default.
         */
        @BeforeClass @JvmStatic
        fun keepUncaughtDefault() = TestHost.keepUncaughtDefault()
    }

    @Before
    fun startStub() {
        root = File(app.cacheDir, "stub").apply { mkdirs() }
        stub = StubServer.start(root, 0)
        // System properties are JVM-wide, so this must be set before the activity is built and
        // cleared in stopStub, or the next test would see a stopped server's URL.
        System.setProperty("neizzir.stub", stub.url())
    }

    @After
    fun stopStub() {
        System.clearProperty("neizzir.stub")
        stub.stop()
    }

    /** Starts NEIZZIR, which attaches support in onCreate; a saved key is checked once the library is loaded. */
    private fun started(savedKey: String?): NEIZZIR {
        // commit() writes synchronously, so the key is stored before the activity's onCreate can
        // read it.
        if (savedKey != null) app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("key", savedKey).commit()
        TestHost.networkUp(app)
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the support button is attached and laid out.
        return Robolectric.buildActivity(NEIZZIR::class.java).setup().get()
    }

    /**
     * Depth-first search for the first TextView whose text is exactly «Поддержка»; null if there
     * is none, which makes the caller's !! fail the test.
     */
    private fun button(view: View): TextView? = when {
        view is TextView && view.text == "Поддержка" -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the main looper until a new dialog showing [text] is up. */
    private fun awaitDialog(text: String): AlertDialog {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all. idle() runs the tasks posted
        // to the main looper, so background work can show its dialog. An older dialog still
        // showing other text is skipped, because the message must contain the text.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = ShadowDialog.getLatestDialog() as? AlertDialog
            val shown = d?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()
            if (d != null && d.isShowing && shown.contains(text)) return d
            Thread.sleep(50)
        }
        throw AssertionError("no dialog with «$text»: " + (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text)
    }

    /**
     * With keyRefused, a 12-character key is saved, so the stub's /api/verify_key answers 404,
     * which the report's conclusion must show as «HTTP 404».
     */
    private fun report(tokens: String, keyRefused: Boolean = false): Pair<AlertDialog, File> {
        File(root, "support").mkdirs()
        File(root, "support/tokens.txt").writeText(tokens)
        activity = started(if (keyRefused) "ABCDEFGHJKLM" else null)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for a K2_api_result journal line, so the key check's result is in the
        // report before the button is pressed. Without keyRefused the loop never runs.
        while (keyRefused && SupportJournal.readLines().none { "K2_api_result" in it } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val button = button(activity.window.decorView)!!
        assertTrue(button.isShown)
        button.performClick()
        val ready = awaitDialog("Находки:")
        // The newest file by lastModified is taken as this run's report. listFiles()!! fails the
        // test if the folder was never made.
        val zip = File(app.getExternalFilesDir(null), "support").listFiles()!!.maxBy { it.lastModified() }
        return ready to zip
    }

    @Test
    fun buttonBuildsTheReportAndSendsIt() {
        // With this token the send is expected to succeed, unlike the token in
        // wrongTokenShowsTheRefusal.
        val (ready, zip) = report("local-support-token\n", keyRefused = true)
        ZipFile(zip).use { z ->
            val names = z.entries().toList().map { it.name }
            assertTrue(names.toString(), names.containsAll(listOf("report.json", "journal.jsonl", "logcat.txt", "exit_info.json", "REDACTION.txt")))
            val json = JSONObject(z.getInputStream(z.getEntry("report.json")).reader().readText())
            val conclusion = json.getString("conclusion")
            assertTrue(conclusion, conclusion.contains("«Проверка ключа на сервере (API лаунчера)»: результат: http_error, HTTP 404"))
            assertTrue(conclusion, conclusion.contains("Находки:\n1. [ПРОБЛЕМА]"))
            assertTrue(json.getJSONArray("findings").toString().contains("\"attestation_failed\""))
            assertTrue(z.getInputStream(z.getEntry("journal.jsonl")).reader().readText().contains("S0_start"))
        }
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitDialog("Отчёт отправлен.\nНомер: R1")
        // The stored report must match the local zip byte for byte, so the upload must send the
        // file unchanged.
        assertArrayEquals(zip.readBytes(), File(root, "support/reports/R1.zip").readBytes())
    }

    @Test
    fun wrongTokenShowsTheRefusal() {
        val (ready, _) = report("another-build-token\n")
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitDialog("Причина: сервер не принял отчёт: срок этой сборки истёк или она не зарегистрирована.")
    }

    @Test
    fun saveWritesTheZipWhereThePickerPoints() {
        val (ready, zip) = report("")
        ready.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picked.intent.action)
        val target = Uri.parse("content://documents/picked.zip")
        val written = ByteArrayOutputStream()
        // The shadow resolver hands out written for this URI, so whatever the app writes to the
        // picked document lands there.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        // Returns RESULT_OK with the URI, as a document picker would.
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(target))
        awaitDialog("Отчёт сохранён.")
        assertArrayEquals(zip.readBytes(), written.toByteArray())
    }

    @Test
    fun shareHandsTheZipToAnotherApp() {
        val (ready, zip) = report("")
        ready.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the zip travels in that
        // intent as EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // A FileProvider must be registered under the URI's authority for openInputStream to
        // resolve it. FileProvider refuses to attach without grantUriPermissions.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = uri.authority; grantUriPermissions = true })
        assertArrayEquals(zip.readBytes(), app.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
