/*
 * Keeps one WebSocket presence connection open only while the app process is in the foreground and
 * the device has a validated internet network. Service creation, entering the foreground, a
 * network becoming available and the backoff timer all call connectWebSocket. That call races the
 * two servers and stores the first socket that opens in the shared client field. It also saves
 * that server's id so the server is tried first next time, and starts a heartbeat that sends an
 * online status every thirty seconds. Going to the background, losing every network or destroying
 * the service sends an offline status and closes the socket.
 */
package com.norvavex.bronline.neizzir.service.websocket

import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.net.URI
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class WebSocketService : Service() {

        private data class Server(
        val id: String,
        val url: String,
    )

    /**
     * Links an opened socket to the server it reached; openCandidate and raceServers return it.
     */
    private data class Connected(
        val server: Server,
        val client: WebSocketClient,
    )

    
    /**
     * SupervisorJob keeps a failing child job from cancelling the other jobs; onDestroy cancels
     * the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The live socket. It is set only when a race winner is chosen, and cleared by closeCurrent or
     * by that socket's own onClose. onClose compares identity against it to tell the current
     * socket apart from race losers.
     */
    private var client: WebSocketClient? = null
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    private var connectJob: Job? = null
    /**
     * True while a race runs, so that repeated triggers do not start a second race.
     */
    private var connecting = false
    /**
     * The backoff base. Each scheduled reconnect doubles it, up to a cap of 60 s: 2, 4, 8, 16, 32,
     * 60. A successful connection resets it to 2 s.
     */
    private var reconnectDelayMs = 2_000L
    private lateinit var connectivityManager: ConnectivityManager


    private val lifecycleObserver = AppLifecycleObserver()

    override fun onBind(intent: Intent?): IBinder? = null

    private val servers = listOf(
        Server(
            id = "presence-ru",
            url = "ws://203.0.113.10:5012/fast/ws/notifications",
        ),
        Server(
            id = "presence-eu",
            url = "ws://203.0.113.11:5012/fast/ws/notifications",
        ),
    )

    override fun onCreate() {
        super.onCreate()
        // This must be assigned before connectWebSocket, because isOnline reads it.
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        connectWebSocket()
    }

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        // Passing false keeps the backoff timer from being armed again while the scope is torn
        // down.
        closeCurrent(scheduleReconnect = false)
        serviceScope.cancel()
        super.onDestroy()
    }


    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (isAppInForegroundNow()) connectWebSocket()
        }

        override fun onLost(network: Network) {
            // onLost fires for each network. The socket is closed only when no validated network
            // is left, so losing one network while another stays active keeps the connection.
            if (!isOnline()) closeCurrent(scheduleReconnect = false)
        }
    }

    

    @Synchronized
    private fun connectWebSocket() {
        if (connecting || client?.isOpen == true) return
        if (!isOnline() || !isAppInForegroundNow()) return
        connecting = true
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectJob = serviceScope.launch {
            val winner = raceServers()
            // Cleared before the result is checked, so that the later connectWebSocket call from
            // scheduleReconnect passes the guard.
            connecting = false
            if (winner == null) {
                scheduleReconnect()
                return@launch
            }
            client = winner.client
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(PREFERRED_SERVER, winner.server.id)
                .apply()
            reconnectDelayMs = 2_000L
            debug("connected ${winner.server.id}")
            startHeartbeat()
            // The heartbeat's first loop already sends online at once, so the server gets a second
            // online status about half a second later.
            delay(500)
            sendPresenceStatus("online")
        }
    }

    // try last good server first
    private suspend fun raceServers(): Connected? = supervisorScope {
        // supervisorScope lets one candidate fail without cancelling the other. ordered[1] assumes
        // at least two servers.
        val preferredId = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREFERRED_SERVER, null)
        // true sorts before false, so the stored server comes first. The sort is stable, so with
        // no stored id the list order stays.
        val ordered = servers.sortedByDescending { it.id == preferredId }
        val first = async { openCandidate(ordered[0]) }
        // The result is null both on a 1.5 s timeout and when the first candidate fails sooner. In
        // both cases the second candidate starts.
        val firstResult = withTimeoutOrNull(HEDGE_DELAY_MS) { first.await() }
        if (firstResult != null) return@supervisorScope firstResult
        val second = async { openCandidate(ordered[1]) }
        // Takes whichever candidate finishes first, success or not. For example, if the first
        // fails at 3 s with null, the code falls through and waits for the second, which is
        // bounded by its own 8 s timeout.
        val (winnerIndex, winner) = select<Pair<Int, Connected?>> {
            first.onAwait { 0 to it }
            second.onAwait { 1 to it }
        }
        if (winner != null) {
            cancelLoser(winnerIndex, first, second)
            return@supervisorScope winner
        }
        val loser = if (winnerIndex == 0) second else first
        loser.await()
    }

    
    /**
     * The loser may already have opened a socket when it is cancelled. If it still completes
     * normally rather than as cancelled, its returned socket is closed on serviceScope. If it is
     * cancelled, openCandidate closes the socket itself.
     */
    private fun cancelLoser(winnerIndex: Int, first: Deferred<Connected?>, second: Deferred<Connected?>) {
        val loser = if (winnerIndex == 0) second else first
        
        // The handler is registered before cancel, so both ways of completing are observed.
        loser.invokeOnCompletion {
            if (!loser.isCancelled) {
                serviceScope.launch {
                    runCatching { loser.await()?.client?.close() }
                }
            }
        }
        loser.cancel()
    }

    /**
     * Returns Connected only if onOpen fires within 8 s and the socket is still open. Otherwise it
     * closes the socket and returns null.
     */
    private suspend fun openCandidate(server: Server): Connected? {
        val opened = CompletableDeferred<Boolean>()
        // The setting `neizzir.stub` points the presence host at the stand-in; port and path stay.
        val uri = URI(server.url).let { named ->
            System.getProperty(NetworkRuntime.STUB_PROPERTY)?.let { URI(named.scheme, null, URI(it).host, named.port, named.path, null, null) } ?: named
        }
        val socket = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                opened.complete(true)
            }

            override fun onMessage(message: String?) = Unit

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                // complete does nothing once the deferred is finished, so a close after a
                // successful open does not change the result.
                opened.complete(false)
                // Only the installed socket clears shared state and schedules a reconnect; race
                // losers and candidates that were closed are ignored here.
                if (client === this) {
                    client = null
                    stopHeartbeat()
                    if (isAppInForegroundNow()) scheduleReconnect()
                }
            }

            override fun onError(ex: Exception?) {
                // An error before open fails the attempt. After open, the code relies on onClose.
                if (!isOpen) opened.complete(false)
                debug("${server.id} error ${ex?.javaClass?.simpleName.orEmpty()}")
            }
        }
        // This is Java-WebSocket's interval, in seconds, for detecting a lost connection.
        socket.connectionLostTimeout = 60
        return try {
            socket.connect()
            if (withTimeoutOrNull(CONNECT_TIMEOUT_MS) { opened.await() } == true && socket.isOpen) {
                Connected(server = server, client = socket)
            } else {
                runCatching { socket.close() }
                null
            }
        } catch (cancelled: CancellationException) {
            runCatching { socket.close() }
            throw cancelled
        } finally {
            // On every path, including an exception from connect, a socket that is not open is
            // closed.
            if (!socket.isOpen) runCatching { socket.close() }
        }
    }

    @Synchronized
    private fun scheduleReconnect() {
        // The timer is not armed again while one is pending.
        if (reconnectJob?.isActive == true || !isOnline() || !isAppInForegroundNow()) return
        val base = reconnectDelayMs
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(60_000L)
        reconnectJob = serviceScope.launch {
            // Jitter adds up to a third of the base; for example, a base of 4000 gives a delay in
            // [4000, 5333). coerceAtLeast(1) keeps nextLong's range from being empty.
            delay(base + Random.nextLong(0, (base / 3).coerceAtLeast(1L)))
            connectWebSocket()
        }
    }

    
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatJob = serviceScope.launch {
            while (isActive) {
                // The loop ends on its own once the socket is no longer open.
                if (client?.isOpen != true) break
                sendPresenceStatus("online")
                delay(30_000)
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun closeCurrent(scheduleReconnect: Boolean) {
        // The in-flight race is cancelled first, so it cannot install a new client after this
        // method clears the field.
        connectJob?.cancel()
        connectJob = null
        connecting = false
        stopHeartbeat()
        val current = client
        // client is cleared before close, so this socket's onClose sees it is no longer current
        // and does not schedule a reconnect.
        client = null
        runCatching {
            if (current?.isOpen == true) {
                current.send("""{"type":"presence","status":"offline"}""")
            }
            current?.close()
        }
        if (scheduleReconnect) scheduleReconnect()
    }

    
    private fun sendPresenceStatus(status: String) {
        // Returns silently when there is no open client, and ignores send failures.
        val current = client ?: return
        if (!current.isOpen) return
        runCatching {
            current.send(
                """
                {"type":"presence","status":"$status","id":"$androidId"}
                """.trimIndent(),
            )
        }
    }
    

    private val androidId: String
        get() = DeviceIdentity.current(applicationContext).orEmpty()

    private fun isAppInForegroundNow(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun isOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // VALIDATED requires that the network passed the system connectivity check, not only that
        // it is connected.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun debug(message: String) {
        // Logging happens only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(TAG, message)
        }
    }

    /**
     * Tracks the whole process's lifecycle rather than a single activity. Entering the foreground
     * triggers a connection; leaving it closes the socket without a reconnect.
     */
    private inner class AppLifecycleObserver : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            connectWebSocket()
        }

        override fun onStop(owner: LifecycleOwner) {
            closeCurrent(scheduleReconnect = false)
        }
    }

    companion object {
        private const val TAG = "PresenceSocket"
        private const val PREFS = "network_routes"
        private const val PREFERRED_SERVER = "websocket_preferred"
        /**
         * CONNECT_TIMEOUT_MS limits each single attempt. HEDGE_DELAY_MS is how long the preferred
         * server runs alone before the other one is started.
         */
        private const val CONNECT_TIMEOUT_MS = 8_000L
        private const val HEDGE_DELAY_MS = 1_500L
    }
}
