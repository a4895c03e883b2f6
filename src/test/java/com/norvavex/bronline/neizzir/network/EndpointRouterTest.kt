/*
 * Tests EndpointRouter against a local StubServer that serves the files written under a temporary
 * root. They cover moving on to the next mirror after a dead or rejected one, the last-known-good
 * cache, resuming a download from a .part file, and a single-flight fetch that keeps serving its
 * other callers after one of them is cancelled. One more test routes the launcher-status counts
 * through NetworkRuntime's stub property. Each test gets a fresh root and stub, and the property
 * is cleared afterwards so later tests do not reach a stopped server.
 */
package com.norvavex.bronline.neizzir.network

import com.norvavex.bronline.neizzir.activities.main.status.LauncherStatus
import com.norvavex.bronline.neizzir.activities.main.status.LauncherStatusRepository
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class EndpointRouterTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var root: File
    private lateinit var stub: StubServer

    @Before fun start() {
        root = temp.newFolder("root")
        // Files written with put under root are read back through the stub at the same path.
        stub = StubServer.start(root, 0)
    }

    @After fun stop() {
        stub.stop()
        // Clearing the property stops later tests that read it from routing to this stopped
        // server.
        System.clearProperty(NetworkRuntime.STUB_PROPERTY)
    }

    /**
     * Binds a free port and closes it at once, so nothing is listening there when the router
     * connects.
     */
    private fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * Only the KOLSON group is overridden, with mirror ids m0, m1 and so on in argument order. For
     * router(deadUrl(), stub.url()), m0 is dead and m1 is the stub, which lets tests tell which
     * mirror answered.
     */
    private fun router(vararg bases: String) = EndpointRouter(
        RuntimeEnvironment.getApplication(), NetworkRuntime.apiClient, NetworkRuntime.downloadClient,
        endpointOverrides = mapOf(EndpointGroup.KOLSON to bases.mapIndexed { i, base -> Endpoint("m$i", base) }),
    )

    private fun put(path: String, bytes: ByteArray) = File(root, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    @Test fun launcherStatusCountsThroughTheStubSetting() = runBlocking {
        NetworkRuntime.initialize(RuntimeEnvironment.getApplication())
        System.setProperty(NetworkRuntime.STUB_PROPERTY, stub.url())
        // The repository keeps counts 30 s for the process: an earlier test's NEIZZIR may have loaded them from its own server.
        LauncherStatusRepository::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(LauncherStatusRepository, null)
        val body = """{"android_id":"dev-1","event_type":"show"}"""
        // A "show" event for device dev-1 is posted through the stub, so the repository should
        // count one Android id and no online users.
        NetworkRuntime.router.postBytes(EndpointGroup.KOLSON, "/api/track/banner", { body.toRequestBody() }, readOnly = false)
        assertEquals(LauncherStatus(androidIdCount = 1, onlineCount = 0), LauncherStatusRepository.get())
    }

    @Test fun secondMirrorAnswersWhenTheFirstFails() = runBlocking {
        put("hello.txt", "hi".toByteArray())
        // The cast fails the test with an exception if the router returns a Failure.
        val result = router(deadUrl(), stub.url()).getBytes(EndpointGroup.KOLSON, "/hello.txt") as NetworkResult.Success
        assertEquals("hi", String(result.value))
        assertEquals("m1", result.endpoint?.id)
    }

    @Test fun validatorRejectsABadBodyAndTheNextMirrorIsUsed() = runBlocking {
        put("good/index.json", """{"files":[]}""".toByteArray())
        put("bad/index.json", "not json".toByteArray())
        // Accepts a body only if it parses as a JSON object, so "not json" is rejected.
        val isJson = { bytes: ByteArray -> runCatching { JSONObject(String(bytes)) }.isSuccess }
        // m0 serves the invalid body and m1 the valid one, so the success must come from m1.
        val result = router("${stub.url()}/bad", "${stub.url()}/good").getBytes(EndpointGroup.KOLSON, "/index.json", validator = isJson)
        assertEquals("m1", (result as NetworkResult.Success).endpoint?.id)
        // With only the bad mirror, the rejected body must not be returned as a success.
        val rejected = router("${stub.url()}/bad").getBytes(EndpointGroup.KOLSON, "/index.json", validator = isJson)
        assertTrue(rejected is NetworkResult.Failure)
    }

    @Test fun staleCopyIsServedWhenBothMirrorsFail() = runBlocking {
        put("Custom/weapon/weapon.json", "[]".toByteArray())
        // A freshness window of -1 ms means the stored copy never counts as fresh. The second call
        // therefore has to try the mirrors before falling back to it.
        val policy = CachePolicy.LastKnownGood("stale-test", freshForMs = -1L)
        val fresh = router(stub.url()).getBytes(EndpointGroup.KOLSON, "/Custom/checksums.json", policy) as NetworkResult.Success
        assertEquals(NetworkSource.NETWORK, fresh.source)
        // Both mirrors are unreachable, so any success can only come from the copy cached by the
        // first call.
        val stale = router(deadUrl(), deadUrl()).getBytes(EndpointGroup.KOLSON, "/Custom/checksums.json", policy) as NetworkResult.Success
        assertEquals(NetworkSource.STALE_CACHE, stale.source)
        assertTrue(stale.stale)
        assertArrayEquals(fresh.value, stale.value)
    }

    @Test fun downloadResumesFromItsPartFile() = runBlocking {
        // Every value is between 1 and 251, never 0, so zeros in the result can only come from the
        // .part file.
        val content = ByteArray(10_000) { (it % 251 + 1).toByte() }
        put("Custom/GameFiles/big.bin", content)
        val destination = File(temp.newFolder("out"), "big.bin")
        // The .part holds zeros where the server has data: only a resumed download keeps them.
        File(destination.parentFile, "big.bin.part").writeBytes(ByteArray(4_000))
        // The expected size is the full 10,000 bytes, while the .part already holds 4,000 of them.
        val result = router(stub.url()).download(EndpointGroup.KOLSON, "/Custom/GameFiles/big.bin", DownloadSpec(destination, expectedSize = 10_000L))
        assertTrue(result is NetworkResult.Success)
        val saved = destination.readBytes()
        assertArrayEquals(ByteArray(4_000), saved.copyOfRange(0, 4_000))
        assertArrayEquals(content.copyOfRange(4_000, 10_000), saved.copyOfRange(4_000, 10_000))
    }

    @Test fun aSharedFetchStillAnswersTheOthersWhenItsFirstCallerIsCancelled() = runBlocking {
        put("shared.txt", "hi".toByteArray())
        val router = router(stub.url())
        val answered = CountDownLatch(1)
        // Each validator call blocks until the latch is released, which keeps the shared fetch
        // open while the first caller is cancelled.
        val held = { _: ByteArray -> answered.await(); true }
        // Starting undispatched lets both callers enter fetchSingleFlight before the cancel runs.
        val first = async(start = CoroutineStart.UNDISPATCHED) { router.fetchSingleFlight(EndpointGroup.KOLSON, "/shared.txt", 1024, held) }
        val second = async(start = CoroutineStart.UNDISPATCHED) { router.fetchSingleFlight(EndpointGroup.KOLSON, "/shared.txt", 1024, held) }
        first.cancel()
        answered.countDown()
        // The timeout makes a hang after the first caller's cancellation fail the test instead of
        // blocking it.
        val result = withTimeout(10_000) { second.await() } as NetworkResult.Success
        assertEquals("hi", String(result.value))
    }
}
