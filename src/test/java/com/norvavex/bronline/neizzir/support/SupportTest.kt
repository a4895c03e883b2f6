package com.norvavex.bronline.neizzir.support

import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var root: File
    private lateinit var stub: StubServer

    @Before
    fun startStub() {
        root = File(app.cacheDir, "stub").apply { mkdirs() }
        stub = StubServer.start(root, 0)
        System.setProperty("neizzir.stub", stub.url())
        SupportJournal.init(app)
    }

    @After
    fun stopStub() {
        System.clearProperty("neizzir.stub")
        stub.stop()
    }

    @Test
    fun refusedDeviceKeyBecomesAFinding() {
        SupportTrace.securityStatus(10, false, "registration denied code=4")
        val found = SupportFindings.analyze(
            SupportFindings.Input(SupportJournal.readLines(), "", null, null, null, null)
        )
        val text = SupportFindings.toText(found)
        assertTrue(text, text.contains("[ПРОБЛЕМА] Авторизация устройства не пройдена"))
        assertTrue(text, text.contains("Android вписал в подтверждение ключа не то приложение"))
    }

    @Test
    fun sendPutsTheSameBytesOnTheStandIn() {
        File(root, "support").mkdirs()
        File(root, "support/tokens.txt").writeText("local-support-token\n")
        val zip = File(app.filesDir, "report.zip").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val outcome = SupportUploader.upload(zip, SupportMode.info(app)!!)
        assertTrue(outcome.message, outcome.ok)
        assertArrayEquals(zip.readBytes(), File(root, "support/reports/${outcome.reportId}.zip").readBytes())
        assertEquals("local", File(root, "support/reports/${outcome.reportId}.tag").readText())
    }

    @Test
    fun wrongTokenIsRefused() {
        File(root, "support").mkdirs()
        File(root, "support/tokens.txt").writeText("another-build-token\n")
        val zip = File(app.filesDir, "report.zip").apply { writeBytes(ByteArray(10)) }
        val outcome = SupportUploader.upload(zip, SupportMode.info(app)!!)
        assertEquals("сервер не принял отчёт: срок этой сборки истёк или она не зарегистрирована", outcome.message)
    }
}
