package com.norvavex.bronline.neizzir.support

import android.net.Network
import android.os.SystemClock
import com.norvavex.bronline.neizzir.KolsonTlsBridge
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

/**
 * Диагностика TLS-рукопожатия T1 с устройства. Для каждого хоста проверяет голый TCP,
 * рукопожатие по умолчанию и, если оно не удалось, варианты с SNI, с фиксированной версией TLS
 * и через сеть мимо VPN ([KolsonTlsBridge.directNetwork]).
 *
 * Сертификат сервера здесь не проверяется, а только запоминается в [Recorder]; SHA-256 по его
 * SPKI сравнивается с ожидаемым пином из [KolsonTlsBridge.expectedServerPin].
 *
 * Строки результата уходят в [SupportTrace.note]. Проба запускается из [startOnce] и только
 * при активном [SupportJournal].
 */
object SupportTlsProbe {

    // Проба запускается не больше одного раза.
    private val started = AtomicBoolean(false)

    // Хосты и порт проверки.
    private const val PORT = 4041
    private const val SERVER_NAME = "tls-server.example"
    private val HOSTS = listOf("RU" to "203.0.113.10", "EU" to "203.0.113.20")
    private const val TIMEOUT_MS = 2000

    /** The setting `neizzir.stub` points the probes at the stand-in's host instead of [host]. */
    internal fun target(host: String): String =
        System.getProperty("neizzir.stub")?.let { java.net.URI(it).host } ?: host

    /** Один раз запускает пробу в фоновом потоке, если журнал активен. */
    @JvmStatic
    fun startOnce() {
        // The journal is checked before the flag is set. A call made while the journal is inactive
        // leaves the flag clear, so a later call can still start the probe.
        if (!SupportJournal.isActive() || started.getAndSet(true)) return
        thread(name = "SupportTlsProbe", isDaemon = true) {
            // A failure inside run() ends the thread quietly, and nothing from that run is noted.
            runCatching { run().forEach { SupportTrace.note("T1_tls_probe", it) } }
        }
    }

    /** Строки результатов по всем хостам. */
    @Suppress("NestedBlockDepth")
    fun run(): List<String> {
        val out = ArrayList<String>()
        // If directNetwork throws or returns null, the aroundVpn attempt is skipped for every
        // host.
        val direct = runCatching { KolsonTlsBridge.directNetwork() }.getOrNull()
        HOSTS.forEach { (label, host) ->
            val pin = runCatching { KolsonTlsBridge.expectedServerPin(host) }.getOrNull()
            out += "$label idle: ${idle(host)}"
            val def = handshake(host, PORT, sni = false, protocols = null, pin = pin)
            out += "$label default: $def"
            // Остальные варианты -- только если рукопожатие по умолчанию не удалось.
            if (!def.startsWith("ok")) {
                out += "$label serverName: ${handshake(host, PORT, sni = true, protocols = null, pin = pin)}"
                out += "$label tls12: ${handshake(host, PORT, sni = false, arrayOf("TLSv1.2"), pin)}"
                out += "$label tls13: ${handshake(host, PORT, sni = false, arrayOf("TLSv1.3"), pin)}"
                // Та же попытка через сеть мимо VPN.
                if (direct != null) {
                    out += "$label aroundVpn: ${handshake(host, PORT, sni = false, null, pin, direct)}"
                }
            }
        }
        // Первый хост на порту 443 для сравнения.
        out += "https 443: ${handshake(HOSTS[0].second, 443, sni = true, null, null)}"
        return out
    }

    /**
     * Голое TCP-соединение без TLS: закрывает ли его сервер сам, присылает ли данные
     * или держит открытым.
     */
    private fun idle(host: String): String {
        val t0 = SystemClock.elapsedRealtime()
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(target(host), PORT), TIMEOUT_MS)
                val tcp = SystemClock.elapsedRealtime() - t0
                // The probe waits 700 ms for the server to send data or close the connection.
                s.soTimeout = 700
                try {
                    val b = s.getInputStream().read()
                    // afterMs counts from connect to the close being seen. For example, connecting
                    // at 40 ms and reading EOF at 540 ms gives tcpMs=40 afterMs=500.
                    if (b < 0) "closed by peer tcpMs=$tcp afterMs=${SystemClock.elapsedRealtime() - t0 - tcp}"
                    else "peer sent data tcpMs=$tcp"
                } catch (e: SocketTimeoutException) {
                    "kept open tcpMs=$tcp"
                }
            }
        } catch (t: Throwable) {
            "no tcp ${describe(t)} ms=${SystemClock.elapsedRealtime() - t0}"
        }
    }

    private fun handshake(
        host: String,
        port: Int,
        sni: Boolean,
        protocols: Array<String>?,
        pin: ByteArray?,
        // Если задана -- TCP открывается через эту сеть, а TLS ведётся поверх него.
        network: Network? = null,
    ): String {
        val t0 = SystemClock.elapsedRealtime()
        var tcpMs = -1L
        val recorder = Recorder()
        var socket: SSLSocket? = null
        return try {
            val ctx = SSLContext.getInstance("TLS").apply {
                // The recorder is the only trust manager, so the handshake completes whatever
                // chain the server sends. The pin comparison below is the only check of the
                // certificate.
                init(null, arrayOf(recorder), SecureRandom())
            }
            socket = if (network == null) {
                val s = ctx.socketFactory.createSocket() as SSLSocket
                // The timeout is set before connecting, so reads during the handshake also give up
                // after 2 s.
                s.soTimeout = TIMEOUT_MS
                s.connect(InetSocketAddress(target(host), port), TIMEOUT_MS)
                tcpMs = SystemClock.elapsedRealtime() - t0
                s
            } else {
                // Сырой сокет через выбранную сеть, SSL-сокет поверх уже подключённого.
                val raw = network.socketFactory.createSocket()
                try {
                    raw.soTimeout = TIMEOUT_MS
                    raw.connect(InetSocketAddress(target(host), port), TIMEOUT_MS)
                } catch (t: Throwable) {
                    runCatching { raw.close() }
                    throw t
                }
                tcpMs = SystemClock.elapsedRealtime() - t0
                (ctx.socketFactory.createSocket(raw, host, port, true) as SSLSocket).apply {
                    soTimeout = TIMEOUT_MS
                }
            }
            if (protocols != null) {
                val supported = socket.supportedProtocols.toSet()
                val ok = protocols.all { it in supported }
                // Returning here still runs finally, which closes the already connected socket.
                if (!ok) return "skipped: ${protocols.joinToString()} not supported by the device"
                socket.enabledProtocols = protocols
            }
            if (sni) {
                val params = socket.sslParameters
                params.serverNames = listOf(SNIHostName(SERVER_NAME))
                socket.sslParameters = params
            }
            socket.startHandshake()
            val leaf = recorder.leaf
            val pinOk = leaf?.let {
                // An absent pin is compared against an empty array, which never equals a 32-byte
                // SHA-256 digest. With no recorded certificate, pinOk stays null and is reported
                // as pin=0.
                MessageDigest.getInstance("SHA-256").digest(it.publicKey.encoded).contentEquals(pin ?: ByteArray(0))
            }
            val sb = StringBuilder("ok ")
            sb.append(socket.session.protocol).append(" tcpMs=").append(tcpMs).append(" ms=").append(SystemClock.elapsedRealtime() - t0)
            if (pin != null) {
                // 1, если SPKI полученного сертификата совпал с ожидаемым пином, иначе 0.
                sb.append(" pin=").append(if (pinOk == true) 1 else 0)
            }
            if (pin == null && leaf != null) sb.append(" issuer=").append(leaf.issuerX500Principal.name.take(90))
            sb.toString()
        } catch (t: Throwable) {
            "fail tcpMs=${if (tcpMs < 0) -1 else tcpMs} ms=${SystemClock.elapsedRealtime() - t0} ${describe(t)}"
        } finally {
            runCatching { socket?.close() }
        }
    }

    // Класс и сообщение исключения и не больше двух его причин.
    private fun describe(t: Throwable): String = buildString {
        var cur: Throwable? = t
        var depth = 0
        // This prints the exception and at most two of its causes, with each message cut to 80
        // characters.
        while (cur != null && depth < 3) {
            if (depth > 0) append(" <- ")
            append(cur.javaClass.simpleName).append('(').append(cur.message.orEmpty().take(80)).append(')')
            cur = cur.cause
            depth++
        }
    }

    /**
     * Ничего не проверяет -- только запоминает первый сертификат цепочки сервера в [leaf].
     */
    private class Recorder : X509TrustManager {
        @Volatile var leaf: X509Certificate? = null
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // The first certificate in the chain is kept. A null or empty chain leaves leaf null.
            leaf = chain?.firstOrNull()
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
