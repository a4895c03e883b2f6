/*
 * Gives callers pinned TLS connections, Android Keystore signing keys and short-lived key
 * agreement through static methods that report failure as 0, null, false or an empty string rather
 * than by throwing. open tries up to three connection ways and checks the server's leaf public-key
 * SHA-256 both in the trust manager and after the handshake. It stores each connected socket in
 * SESSIONS under an int handle, which writeExact, readExact and close then use. The keystore
 * methods create, reuse, identify, sign with and delete one EC P-256 key per alias, choosing
 * StrongBox, TEE or non-attested generation from the API level and an emulator heuristic.
 * createEphemeralAgreement stores a key pair under a handle that decryptOffsetPack later consumes
 * to derive an AES-GCM key, and both sides share the EPHEMERAL_TTL_MS expiry.
 */
package com.norvavex.bronline.neizzir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Log;
import android.widget.Toast;

import com.norvavex.bronline.neizzir.support.SupportAttestation;
import com.norvavex.bronline.neizzir.support.SupportTlsProbe;
import com.norvavex.bronline.neizzir.support.SupportTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens SPKI-pinned TLS sockets, keeps signing keys in the Android Keystore,
 * and performs blocking socket I/O by handle.
 */
public final class KolsonTlsBridge {
    /**
     * Every diagnostic line uses this tag, and diagnostic() and diagnosticFailure() write nothing
     * while diagnosticLoggingEnabled is false.
     */
    private static final String DIAGNOSTIC_TAG = "KolsonAuth";
    /**
     * The field is volatile so that a toggle made on one thread is seen by threads already running
     * open or the keystore methods.
     */
    private static volatile boolean diagnosticLoggingEnabled;

    /**
     * Returns the flag that createAttestedKey sets from the leaf certificate of the chain it
     * returns. It stays false until a createAttestedKey call gets that far, and a throwing check
     * leaves the previous value in place.
     */
    public static boolean isAttestedPackageUnknown() {
        return attestedPackageUnknown;
    }

    /**
     * pinForHost matches these host strings exactly, so a hostname, a different spelling or
     * another address gets no pin and open returns 0 without connecting.
     */
    private static final String RU_HOST = "203.0.113.10";
    private static final String EU_HOST = "203.0.113.20";
    // Server name sent on the server_name way; the pin still decides trust.
    private static final String HELLO_SERVER_NAME = "tls-host.example";
    /**
     * Compared against the SHA-256 of the leaf certificate's encoded public key. It must hold
     * exactly 32 bytes, because constantTimeEquals rejects a length mismatch before it compares
     * anything.
     */
    private static final byte[] RU_SPKI_SHA256 = new byte[] {
            127, -90, -64, -58, 44, -99, 94, 6,
            110, -113, -36, -94, 117, -81, -76, -10,
            -71, -109, 19, -89, 78, -108, -10, 31,
            98, -122, 113, 5, 15, 59, 84, -62
    };
    /**
     * This is the pin for EU_HOST. It follows the same 32-byte rule as RU_SPKI_SHA256.
     */
    private static final byte[] EU_SPKI_SHA256 = new byte[] {
            -46, 29, 117, 97, 16, 87, 122, 31,
            -116, 65, -5, -81, -112, -7, -47, -46,
            -53, 48, -52, -23, 30, -16, 92,
            65, 63, -108, -72, 126, 64, -64, -126,
            112
    };

    // Set once the around-vpn way has worked; it is then tried first.
    private static volatile boolean aroundVpnWorked;
    // Cached result of isProbablyEmulator().
    private static volatile Boolean cachedEmulatorHint;
    // Whether the attested key's leaf certificate names a fallback package.
    private static volatile boolean attestedPackageUnknown;
    /**
     * These way codes are the entries of open's order array and the input of wayName.
     * noteOpenFailure turns them into the names it logs.
     */
    private static final int WAY_PLAIN = 0;
    private static final int WAY_SERVER_NAME = 1;
    private static final int WAY_AROUND_VPN = 2;
    // Runtime-generated ECDH/XDH keys for the opaque offset pack.
    private static final long EPHEMERAL_TTL_MS = 30_000L;
    // OffsetWireV7: algorithm(1) | server_public(65) | salt(52) | nonce(12) | aad_len(2) ...
    private static final int OFFSET_PUBLIC_SIZE = 65;
    /**
     * Handles start at 1 so that open's return value of 0 can only mean failure.
     */
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);
    /**
     * Holds each open socket and its streams by handle. It is a concurrent map so that open, the
     * read and write calls and close can run on different threads.
     */
    private static final ConcurrentHashMap<Integer, Session> SESSIONS =
            new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_EPHEMERAL_HANDLE = new AtomicInteger(1);
    /**
     * Holds each agreement key pair by handle from createEphemeralAgreement until
     * decryptOffsetPack removes it or a later creation sweeps it out as expired.
     */
    private static final ConcurrentHashMap<Integer, EphemeralAgreement> EPHEMERAL_KEYS =
            new ConcurrentHashMap<>();

    private KolsonTlsBridge() {
    }

    /**
     * Any Throwable from DeviceIdentity, including a class-loading error, gives an empty string
     * instead.
     */
    public static String fallbackDeviceId() {
        try {
            return DeviceIdentity.fallback();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void setDiagnosticLoggingEnabled(boolean enabled) {
        diagnosticLoggingEnabled = enabled;
        if (enabled) Log.i(DIAGNOSTIC_TAG, "java diagnostic logging enabled");
    }

    private static void diagnostic(String message) {
        if (diagnosticLoggingEnabled) Log.e(DIAGNOSTIC_TAG, message);
    }

    /**
     * A null throwable is logged as "unknown" with an empty message. Longer messages are cut to
     * their first 200 characters.
     */
    private static void diagnosticFailure(String stage, Throwable throwable) {
        if (!diagnosticLoggingEnabled) return;
        final String message = throwable == null || throwable.getMessage() == null
                ? "" : throwable.getMessage();
        Log.e(DIAGNOSTIC_TAG, stage + " failed exception="
                + (throwable == null ? "unknown" : throwable.getClass().getName())
                + " message=" + (message.length() > 200
                ? message.substring(0, 200) : message));
    }

    /**
     * Returns false so that each failure branch of installServerPolicy can log and return in one
     * statement.
     */
    private static boolean policyFailure(String reason) {
        diagnostic("server policy install failed reason=" + reason);
        return false;
    }

    /**
     * Copies the bundled policy and its 64-byte signature into app storage. It writes both
     * temporary files first and renames the signature before the policy. Returns true only when
     * both renames succeed.
     */
    public static boolean installServerPolicy() {
        byte[] policy = null;
        byte[] signature = null;
        File target = null;
        File signatureTarget = null;
        File temporary = null;
        File signatureTemporary = null;
        try {
            final Context context = currentApplicationContext();
            if (context == null) return policyFailure("no_context");
            // A policy larger than 256 KiB makes readAsset return null, so it fails the check
            // below the same way as a missing asset. The signature is read with a 64-byte cap and
            // must then be exactly 64 bytes.
            policy = readAsset(context, "kolson/servers.json", 256 * 1024);
            signature = readAsset(context, "kolson/servers.json.sig", 64);
            if (policy == null || policy.length == 0 ||
                    signature == null || signature.length != 64) {
                return policyFailure("asset policyBytes=" + (policy == null
                        ? -1 : policy.length) + " signatureBytes=" + (signature == null
                        ? -1 : signature.length));
            }
            final File directory = new File(context.getFilesDir(),
                    "NEIZZIR/policy");
            // mkdirs returns false if the directory appeared meanwhile, so isDirectory is checked
            // again before the failure is reported.
            if ((!directory.isDirectory() && !directory.mkdirs())
                    || !directory.isDirectory())
                return policyFailure("directory path=" + directory.getPath());
            target = new File(directory, "servers.json");
            signatureTarget = new File(directory, "servers.json.sig");
            temporary = new File(directory, "servers.json.kolson.tmp");
            signatureTemporary = new File(directory,
                    "servers.json.sig.kolson.tmp");
            // Each temporary file is flushed and fsynced before its rename, so the renamed name
            // points at content already on disk.
            writeSyncedFile(signatureTemporary, signature);
            writeSyncedFile(temporary, policy);
            // File.renameTo reports failure only as false, which is why each rename result is
            // checked.
            if (!signatureTemporary.renameTo(signatureTarget))
                return policyFailure("rename_signature");
            if (!temporary.renameTo(target))
                return policyFailure("rename_policy");
            diagnostic("server policy installed path="
                    + target.getPath() + " bytes=" + policy.length);
            return true;
        } catch (Throwable throwable) {
            diagnosticFailure("server policy install", throwable);
            return false;
        } finally {
            // Both asset buffers are zeroed on every path. A temporary file that still exists here
            // was never renamed, so deleting it leaves only complete targets in the directory.
            if (policy != null) Arrays.fill(policy, (byte) 0);
            if (signature != null) Arrays.fill(signature, (byte) 0);
            if (temporary != null && temporary.exists()) temporary.delete();
            if (signatureTemporary != null && signatureTemporary.exists())
                signatureTemporary.delete();
        }
    }

    /**
     * Returns a positive handle or 0. timeoutMs bounds the TCP connect and every socket read of
     * one attempt, so a full failure can take up to three attempts plus two 250 ms pauses.
     */
    public static int open(String host, int port, int timeoutMs) {
        final long startedAt = SystemClock.elapsedRealtime();
        diagnostic("tls open host=" + host + " port=" + port
                + " timeoutMs=" + timeoutMs);
        byte[] expectedPin = pinForHost(host);
        // An unknown host ends the call before any network work or logging of an attempt.
        if (expectedPin == null) return 0;
        Throwable lastFailure = null;
        // An around-vpn way that already worked goes first; otherwise plain,
        // then server_name (only if plain was cut after the TCP connect and not
        // by a certificate error), then around-vpn.
        Network outsideVpn = aroundVpnWorked ? networkOutsideVpn() : null;
        // Example: with aroundVpnWorked false the order is plain, server_name, around-vpn. After a
        // successful around-vpn open while a vpn is still active, the order becomes around-vpn,
        // plain, server_name.
        final int[] order = outsideVpn != null
                ? new int[] {WAY_AROUND_VPN, WAY_PLAIN, WAY_SERVER_NAME}
                : new int[] {WAY_PLAIN, WAY_SERVER_NAME, WAY_AROUND_VPN};
        boolean tarpitCutHandshake = false;
        boolean backedOff = false;
        for (int way : order) {
            // server_name runs only after a plain attempt in this same call reached the TCP
            // connect and then failed without a CertificateException anywhere in its cause chain.
            // Example: plain connects after 40 ms and then times out in the handshake, so
            // tarpitCutHandshake becomes true and server_name is tried.
            if (way == WAY_SERVER_NAME && !tarpitCutHandshake) continue;
            // The outside network is looked up lazily, so a call that succeeds on plain does not
            // query ConnectivityManager. With no vpn active, networkOutsideVpn returns null and
            // the around-vpn way is skipped.
            if (way == WAY_AROUND_VPN && outsideVpn == null)
                outsideVpn = networkOutsideVpn();
            if (way == WAY_AROUND_VPN && outsideVpn == null) continue;
            // The pause comes before every attempt except the first one actually made; skipped
            // ways do not set backedOff. An interrupt restores the thread's interrupt flag and
            // ends the loop, so open returns 0.
            if (backedOff) {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            backedOff = true;
            final long wayStartedAt = SystemClock.elapsedRealtime();
            // This one-element array lets openOnce report the time of the TCP connect even when it
            // then throws, which is how a refused connection is told apart from a cut handshake.
            final long[] connectedAt = {0L};
            try {
                final int handle = openOnce(host, port, timeoutMs, expectedPin,
                        way, outsideVpn, connectedAt);
                // Remembering the success makes the next open look up the outside network before
                // its loop and put around-vpn first.
                if (way == WAY_AROUND_VPN) aroundVpnWorked = true;
                diagnostic("tls ready host=" + host + " port=" + port
                        + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
                        + " way=" + wayName(way));
                if (way == WAY_AROUND_VPN)
                    noteAroundVpn(host, port);
                return handle;
            } catch (Throwable throwable) {
                lastFailure = throwable;
                // A failed around-vpn attempt clears the preference, so later calls start with
                // plain again.
                if (way == WAY_AROUND_VPN) aroundVpnWorked = false;
                if (way == WAY_PLAIN)
                    tarpitCutHandshake = connectedAt[0] != 0L
                            && !hasCause(throwable, CertificateException.class);
                // A tcpMs of -1 in the note means the TCP connect never completed.
                noteOpenFailure(host, port, way,
                        connectedAt[0] == 0L ? -1L
                                : connectedAt[0] - wayStartedAt,
                        SystemClock.elapsedRealtime() - wayStartedAt, throwable);
            }
        }
        diagnosticFailure("tls open host=" + host + " port=" + port
                + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt),
                lastFailure);
        return 0;
    }

    private static String wayName(int way) {
        return way == WAY_AROUND_VPN ? "around_vpn"
                : way == WAY_SERVER_NAME ? "server_name" : "plain";
    }

    /**
     * Makes one connection attempt with the given way. On success it registers the session and
     * returns its handle. On failure it closes whatever it opened and rethrows, so open can read
     * connectedAtOut and the cause chain.
     */
    private static int openOnce(String host, int port, int timeoutMs,
                                byte[] expectedPin, int way, Network outsideVpn,
                                long[] connectedAtOut) throws Exception {
        SSLSocket socket = null;
        Socket transport = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered. Server trust rests
            // only on the pin.
            context.init(null, new TrustManager[] {
                    new PinOnlyTrustManager(expectedPin)
            }, new SecureRandom());
            // For around-vpn, a plain socket from the outside network's factory is connected first
            // and then wrapped in TLS. autoClose true makes closing the TLS socket close that
            // transport too.
            if (way == WAY_AROUND_VPN) {
                transport = outsideVpn.getSocketFactory().createSocket();
                transport.setSoTimeout(timeoutMs);
                transport.connect(new InetSocketAddress(host, port), timeoutMs);
                connectedAtOut[0] = SystemClock.elapsedRealtime();
                socket = (SSLSocket) context.getSocketFactory()
                        .createSocket(transport, host, port, true);
                socket.setSoTimeout(timeoutMs);
            } else {
                // Plain and server_name both connect the TLS socket directly over the default
                // network.
                socket = (SSLSocket) context.getSocketFactory().createSocket();
                socket.setSoTimeout(timeoutMs);
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                connectedAtOut[0] = SystemClock.elapsedRealtime();
            }
            // Protocols and the server name must be set before startHandshake, because both go
            // into the first handshake message.
            socket.setEnabledProtocols(selectProtocols(socket));
            if (way == WAY_SERVER_NAME) applyServerName(socket);
            socket.startHandshake();
            // The pin is checked a second time after the handshake, on the negotiated session's
            // leaf, separately from PinOnlyTrustManager.
            final Certificate[] chain = socket.getSession()
                    .getPeerCertificates();
            if (chain == null || chain.length == 0)
                throw new CertificateException("no server certificate");
            final byte[] spki = chain[0].getPublicKey().getEncoded();
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(spki);
            if (!constantTimeEquals(digest, expectedPin))
                throw new CertificateException("server key is not the pinned one");
            // If the counter has passed Integer.MAX_VALUE, getAndIncrement yields a negative
            // value. The counter is then reset, so the handle becomes 1 again instead of a value
            // of 0 or below.
            int handle = NEXT_HANDLE.getAndIncrement();
            if (handle <= 0) {
                NEXT_HANDLE.set(1);
                handle = NEXT_HANDLE.getAndIncrement();
            }
            SESSIONS.put(handle, new Session(socket, socket.getInputStream(),
                    socket.getOutputStream()));
            return handle;
        } catch (Throwable throwable) {
            // If the TLS socket was never created, only the transport exists, so it is closed on
            // its own before the original throwable is rethrown.
            closeQuietly(socket);
            if (socket == null && transport != null) {
                try { transport.close(); } catch (Throwable ignored) {}
            }
            throw throwable;
        }
    }

    // While the active network is a vpn, a usable non-vpn network (validated
    // preferred); null otherwise or on any failure.
    private static Network networkOutsideVpn() {
        // A null context from currentApplicationContext makes the getSystemService call throw, and
        // the catch below turns that into null.
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) currentApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return null;
            final Network active = connectivityManager.getActiveNetwork();
            final NetworkCapabilities activeCapabilities = active == null
                    ? null : connectivityManager.getNetworkCapabilities(active);
            // A non-vpn network is searched for only while the active network itself has the vpn
            // transport.
            if (activeCapabilities == null
                    || !activeCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)) return null;
            Network plain = null;
            for (Network candidate : connectivityManager.getAllNetworks()) {
                final NetworkCapabilities capabilities = connectivityManager
                        .getNetworkCapabilities(candidate);
                if (capabilities == null
                        || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)
                        || !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                // The first validated non-vpn network with internet is returned at once. Otherwise
                // the first unvalidated one found is kept as the fallback.
                if (capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    return candidate;
                if (plain == null) plain = candidate;
            }
            return plain;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Public access to the same lookup open uses. It returns null whenever no vpn is active.
     */
    public static Network directNetwork() {
        return networkOutsideVpn();
    }

    // Caps the trace notes sent per process.
    private static final AtomicInteger AROUND_VPN_NOTES = new AtomicInteger();
    /**
     * Both counters keep increasing past their caps, so after 3 around-vpn notes or 12 failure
     * notes in a process, no further trace notes of that kind are sent.
     */
    private static final AtomicInteger OPEN_FAILURE_NOTES = new AtomicInteger();

    /**
     * Runs only with diagnostic logging on. Errors from SupportTrace are swallowed so that a
     * successful open is never affected.
     */
    private static void noteAroundVpn(String host, int port) {
        if (!diagnosticLoggingEnabled) return;
        try {
            if (AROUND_VPN_NOTES.incrementAndGet() > 3) return;
            SupportTrace.note("T2_tls_around_vpn",
                    "host=" + host + " port=" + port);
        } catch (Throwable ignored) {}
    }

    /**
     * Puts HELLO_SERVER_NAME in the handshake's server_name. If setting it fails, the handshake
     * goes ahead without it, and trust still depends only on the pin.
     */
    private static void applyServerName(SSLSocket socket) {
        try {
            final SSLParameters parameters = socket.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(
                    new SNIHostName(HELLO_SERVER_NAME)));
            socket.setSSLParameters(parameters);
        } catch (Throwable ignored) {}
    }

    /**
     * Checks the throwable and at most seven causes below it, eight levels in all, so a looping
     * cause chain cannot make this run forever.
     */
    private static boolean hasCause(Throwable throwable,
                                    Class<? extends Throwable> type) {
        for (int depth = 0; throwable != null && depth < 8;
                depth++, throwable = throwable.getCause())
            if (type.isInstance(throwable)) return true;
        return false;
    }

    /**
     * handshakeMs is the time to TCP connect, or -1 if none. Up to four levels of the failure
     * chain are added, each message cut to 90 characters. Everything here, including starting
     * SupportTlsProbe, happens only with diagnostic logging on.
     */
    private static void noteOpenFailure(String host, int port, int way,
                                        long handshakeMs, long totalMs,
                                        Throwable failure) {
        if (!diagnosticLoggingEnabled) return;
        final StringBuilder detail = new StringBuilder();
        detail.append("host=").append(host).append(" port=").append(port)
                .append(" way=").append(wayName(way))
                .append(" tcpMs=").append(handshakeMs)
                .append(" totalMs=").append(totalMs);
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 4;
                depth++, current = current.getCause()) {
            final String message = current.getMessage() == null
                    ? "" : current.getMessage();
            detail.append(depth == 0 ? " error=" : " cause=")
                    .append(current.getClass().getSimpleName())
                    .append('(').append(message.length() > 90
                    ? message.substring(0, 90) : message).append(')');
        }
        diagnostic("tls attempt failed " + detail);
        try {
            // Only the first 12 failures are sent as notes, but SupportTlsProbe.startOnce is
            // called for every failure logged here.
            if (OPEN_FAILURE_NOTES.incrementAndGet() <= 12)
                SupportTrace.note("T0_tls_failed", detail.toString());
            SupportTlsProbe.startOnce();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns a clone, so a caller that changes the returned array cannot alter the pin that open
     * compares against.
     */
    public static byte[] expectedServerPin(String host) {
        byte[] pin = pinForHost(host);
        return pin == null ? null : pin.clone();
    }

    /**
     * Rejects ranges past the end of data. A negative offset or length is also refused. A write or
     * flush error closes and removes the handle, so any later call with it returns false.
     */
    public static boolean writeExact(int handle, byte[] data, int offset, int length) {
        Session session = SESSIONS.get(handle);
        if (session == null || data == null || offset < 0 || length < 0 ||
                offset + length > data.length) return false;
        try {
            session.out.write(data, offset, length);
            session.out.flush();
            return true;
        } catch (Throwable throwable) {
            close(handle);
            return false;
        }
    }

    /**
     * Fills output from index 0 until exactly length bytes have arrived. It blocks up to the
     * socket timeout on each read, and a length of 0 returns true without reading. End of stream
     * or an error closes the handle, and output may then hold a partial read.
     */
    public static boolean readExact(int handle, byte[] output, int length) {
        Session session = SESSIONS.get(handle);
        if (session == null || output == null || length < 0 || length > output.length)
            return false;
        int received = 0;
        while (received < length) {
            try {
                int count = session.in.read(output, received, length - received);
                if (count <= 0) {
                    close(handle);
                    return false;
                }
                received += count;
            } catch (Throwable throwable) {
                close(handle);
                return false;
            }
        }
        return true;
    }

    /**
     * remove comes before closing, so of two concurrent close calls on one handle, only the one
     * that gets the session closes the socket.
     */
    public static void close(int handle) {
        Session session = SESSIONS.remove(handle);
        if (session != null) closeQuietly(session.socket);
    }

    /**
     * Makes sure alias holds an EC P-256 signing key and returns its certificate chain encoded as
     * a two-byte count followed by a two-byte length and the DER bytes of each certificate. On an
     * emulator hint it uses a non-attested key. Elsewhere it tries StrongBox, then TEE with the
     * challenge, then a non-attested key. Returns null on any bad input or rejected chain.
     */
    public static byte[] createAttestedKey(String alias, byte[] challenge) {
        // The same alias limits of 8 to 96 characters are used by getAttestedKeyId and
        // deleteAttestedKey. The challenge must be exactly 32 bytes.
        if (alias == null || alias.length() < 8 || alias.length() > 96 ||
                challenge == null || challenge.length != 32) return null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final boolean emulatorHint = isProbablyEmulator();
            boolean generated = false;
            boolean reusedExistingKey = false;
            final boolean aliasExistedAtStart = keyStore.containsAlias(alias);
            diagnostic("attested key begin aliasExisted="
                    + aliasExistedAtStart + " emulator=" + emulatorHint);
            // An existing entry is kept only if both its private key and its certificate key are
            // EC. On an emulator hint the chain must also hold exactly one certificate; otherwise
            // the entry is deleted and regenerated.
            if (aliasExistedAtStart) {
                final PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
                final Certificate leaf = keyStore.getCertificate(alias);
                generated = key != null && leaf != null
                        && "EC".equalsIgnoreCase(key.getAlgorithm())
                        && "EC".equalsIgnoreCase(leaf.getPublicKey().getAlgorithm());
                if (generated && emulatorHint) {
                    final Certificate[] existingChain = keyStore.getCertificateChain(alias);
                    generated = existingChain != null && existingChain.length == 1;
                }
                reusedExistingKey = generated;
                if (!generated) keyStore.deleteEntry(alias);
            }
            if (!generated && emulatorHint) {
                // Emulators get a keystore signing key without attestation.
                generateSoftwareSigningKey(alias);
                generated = true;
                diagnostic("attested key generated level=software");
            }
            // StrongBox is tried only on API 28 and up. Any failure there falls through to the TEE
            // attempt, because generated stays false.
            if (!generated && !emulatorHint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    generateAttestedKey(alias, challenge, true);
                    generated = true;
                    diagnostic("attested key generated level=strongbox");
                } catch (StrongBoxUnavailableException ignored) {
                    diagnosticFailure("attested key strongbox", ignored);
                } catch (Throwable ignored) {
                    diagnosticFailure("attested key strongbox", ignored);
                }
            }
            // Any half-made entry from the StrongBox attempt is deleted before the TEE try, and
            // again before the non-attested fallback.
            if (!generated && !emulatorHint) {
                if (keyStore.containsAlias(alias))
                    keyStore.deleteEntry(alias);
                try {
                    generateAttestedKey(alias, challenge, false);
                    diagnostic("attested key generated level=tee");
                } catch (Throwable ignored) {
                    diagnosticFailure("attested key tee", ignored);
                    // Last fallback on a real device: a signing key without attestation.
                    if (keyStore.containsAlias(alias))
                        keyStore.deleteEntry(alias);
                    generateSoftwareSigningKey(alias);
                    diagnostic("attested key generated level=software-risk");
                }
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // On an emulator hint, an empty chain gets one more non-attested regeneration before
            // the chain length is checked.
            if ((chain == null || chain.length < 1) && emulatorHint) {
                if (keyStore.containsAlias(alias))
                    keyStore.deleteEntry(alias);
                generateSoftwareSigningKey(alias);
                chain = keyStore.getCertificateChain(alias);
            }
            // A chain of 1 to 12 certificates is accepted. Anything else deletes the alias, so the
            // next call starts over.
            if (chain == null || chain.length < 1 || chain.length > 12) {
                diagnostic("attested key rejected chainCount="
                        + (chain == null ? 0 : chain.length));
                keyStore.deleteEntry(alias);
                return null;
            }
            diagnostic("attested key ready aliasReused=" + reusedExistingKey
                    + " chainCount=" + chain.length);
            try {
                // An exception from SupportAttestation leaves attestedPackageUnknown at its
                // earlier value.
                attestedPackageUnknown =
                        SupportAttestation.isFallbackPackage(chain[0]);
            } catch (Throwable ignored) {}
            if (diagnosticLoggingEnabled)
                diagnostic("attested key certificate "
                        + SupportAttestation.summary(chain[0]));

            // Example: three certificates of 600 bytes each encode to 2 + 3 × (2 + 600) = 1808
            // bytes.
            final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            final DataOutputStream output = new DataOutputStream(encoded);
            output.writeShort(chain.length);
            int total = 2;
            for (Certificate certificate : chain) {
                final byte[] der = certificate.getEncoded();
                // Each certificate must be 1 to 8192 bytes, and the running total, starting at 2
                // for the count, may not pass 16384. Breaking either rule deletes the alias and
                // returns null.
                if (der.length == 0 || der.length > 8192 ||
                        total + 2 + der.length > 16384) {
                    diagnostic("attested key rejected certificateBytes="
                            + der.length + " total=" + total);
                    keyStore.deleteEntry(alias);
                    return null;
                }
                output.writeShort(der.length);
                output.write(der);
                total += 2 + der.length;
            }
            output.flush();
            return encoded.toByteArray();
        } catch (Throwable ignored) {
            diagnosticFailure("attested key", ignored);
            return null;
        }
    }

    /**
     * Replaces any key under alias with a non-attested one and then calls createAttestedKey. That
     * call reuses the new key if it passes the EC checks; on an emulator hint its chain must also
     * hold exactly one certificate.
     */
    public static byte[] createSoftwareAttestedKey(String alias, byte[] challenge) {
        if (alias == null || alias.length() < 8 || alias.length() > 96 ||
                challenge == null || challenge.length != 32) return null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias))
                keyStore.deleteEntry(alias);
            generateSoftwareSigningKey(alias);
            diagnostic("attested key forced level=software-compat");
            return createAttestedKey(alias, challenge);
        } catch (Throwable throwable) {
            diagnosticFailure("software compatibility key", throwable);
            return null;
        }
    }

    // Posture bits:
    // bit0 — root indicator present (su binary / magisk marker file),
    // bit1 — test-keys or dev-keys build,
    // bit2 — emulator-ish Build hints.
    public static int getDevicePostureFlags() {
        // Example: a test-keys emulator build with none of the marker paths present returns 4 | 2
        // = 6.
        int mask = 0;
        boolean emulatorLike = isProbablyEmulator();
        if (emulatorLike) mask |= 4;
        final String tags = safeLower(Build.TAGS);
        if (tags.contains("test-keys") || tags.contains("dev-keys")) mask |= 2;
        // The first marker path that exists sets bit0 and ends the scan. An exception on one path
        // is ignored and the scan goes on to the next.
        final String[] rootMarkers = new String[] {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/adb/magisk",
                "/data/adb/modules",
                "/system/app/Superuser.apk",
                "/system/app/Magisk.apk"
        };
        for (String marker : rootMarkers) {
            try {
                if (new File(marker).exists()) {
                    mask |= 1;
                    break;
                }
            } catch (Throwable ignored) {
            }
        }
        diagnostic("device posture mask=" + mask);
        return mask;
    }

    /**
     * Returns the SHA-256 of the certificate's encoded public key, a 32-byte id. Returns null if
     * the certificate or private key is missing or either is not EC.
     */
    public static byte[] getAttestedKeyId(String alias) {
        if (alias == null || alias.length() < 8 || alias.length() > 96) return null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final Certificate certificate = keyStore.getCertificate(alias);
            final PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            if (certificate == null || key == null ||
                    !"EC".equalsIgnoreCase(certificate.getPublicKey().getAlgorithm()) ||
                    !"EC".equalsIgnoreCase(key.getAlgorithm())) return null;
            final byte[] keyId = MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getPublicKey().getEncoded());
            diagnostic("attested key id available aliasExisted=true");
            return keyId;
        } catch (Throwable throwable) {
            diagnosticFailure("attested key id", throwable);
            return null;
        }
    }

    /**
     * Returns true whether or not the alias existed. False means the keystore itself failed.
     */
    public static boolean deleteAttestedKey(String alias) {
        if (alias == null || alias.length() < 8 || alias.length() > 96) return false;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
            diagnostic("attested key reset completed");
            return true;
        } catch (Throwable throwable) {
            diagnosticFailure("attested key reset", throwable);
            return false;
        }
    }

    /**
     * The result is computed once and cached. Two threads racing here may each compute it, but
     * both read the same build values.
     */
    public static boolean isProbablyEmulator() {
        Boolean cached = cachedEmulatorHint;
        if (cached != null) return cached.booleanValue();
        final String fingerprint = safeLower(Build.FINGERPRINT);
        final String model = safeLower(Build.MODEL);
        final String manufacturer = safeLower(Build.MANUFACTURER);
        final String brand = safeLower(Build.BRAND);
        final String device = safeLower(Build.DEVICE);
        final String product = safeLower(Build.PRODUCT);
        final String hardware = safeLower(Build.HARDWARE);
        final String board = safeLower(Build.BOARD);
        final String host = safeLower(Build.HOST);
        // Each property is read through reflection and lowercased. An unreadable property adds an
        // empty string, so the joined text still has its separating spaces.
        final String systemProps = safeSystemProperty("ro.kernel.qemu") + " "
                + safeSystemProperty("ro.hardware") + " "
                + safeSystemProperty("ro.nemu.version") + " "
                + safeSystemProperty("ro.mumu.version") + " "
                + safeSystemProperty("ro.build.flavor");
        // Any supported ABI containing x86 counts as an emulator hint on its own.
        boolean abiLooksX86 = false;
        if (Build.SUPPORTED_ABIS != null) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (safeLower(abi).contains("x86")) {
                    abiLooksX86 = true;
                    break;
                }
            }
        }
        final String combined = fingerprint + " " + model + " " + manufacturer + " "
                + brand + " " + device + " " + product + " " + hardware + " "
                + board + " " + host + " " + systemProps;
        // Matches substrings anywhere in the joined lowercase fields and properties, so a vendor
        // string inside any one field is enough.
        final boolean knownDesktopVendor = combined.contains("mumu")
                || combined.contains("nemu")
                || combined.contains("netease")
                || combined.contains("microvirt")
                || combined.contains("nox")
                || combined.contains("ldplayer")
                || combined.contains("leidian")
                || combined.contains("bluestacks")
                || combined.contains("vbox")
                || combined.contains("ttvm");
        final boolean knownEmulatorFile = new File("/system/bin/nemuVM-prop").exists()
                || new File("/system/bin/microvirt-prop").exists()
                || new File("/system/bin/microvirtd").exists()
                || new File("/system/bin/mumud").exists()
                || new File("/dev/qemu_pipe").exists()
                || new File("/dev/socket/qemud").exists()
                || new File("/system/lib64/libhoudini.so").exists();
        // Any single hint below is enough to make the result true.
        final boolean emulatorHint = knownDesktopVendor || knownEmulatorFile
                || "1".equals(safeSystemProperty("ro.kernel.qemu")) ||
                fingerprint.startsWith("generic") ||
                fingerprint.contains("emulator") ||
                fingerprint.contains("vbox") ||
                model.contains("google_sdk") ||
                model.contains("emulator") ||
                model.contains("android sdk built for") ||
                model.contains("sdk_gphone") ||
                manufacturer.contains("genymotion") ||
                product.contains("sdk") ||
                product.contains("emulator") ||
                product.contains("simulator") ||
                product.contains("vbox") ||
                hardware.contains("goldfish") ||
                hardware.contains("ranchu") ||
                abiLooksX86 ||
                ((brand.startsWith("generic") || brand.startsWith("android")) &&
                        device.startsWith("generic"));
        cachedEmulatorHint = emulatorHint;
        diagnostic("emulator hint result=" + emulatorHint
                + " abiX86=" + abiLooksX86
                + " knownVendor=" + knownDesktopVendor
                + " markerFile=" + knownEmulatorFile);
        return emulatorHint;
    }

    /**
     * Locale.US keeps lowercasing independent of the device locale, so the substring tests match
     * the same way on every device.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * android.os.SystemProperties is reached by reflection. A missing class, a missing method or a
     * denied call gives an empty string.
     */
    private static String safeSystemProperty(String name) {
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final Method method = systemProperties.getDeclaredMethod(
                    "get", String.class, String.class);
            final Object raw = method.invoke(null, name, "");
            return raw == null ? "" : safeLower(String.valueOf(raw));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Generates a P-256 SHA-256 signing key in the Android Keystore without an attestation
     * challenge, replacing no entry itself; callers delete any old alias first.
     */
    private static void generateSoftwareSigningKey(String alias) throws Exception {
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        final KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build();
        keyPairGenerator.initialize(parameterSpec);
        keyPairGenerator.generateKeyPair();
    }

    /**
     * Accepts messages of 1 byte to 24 KiB. The DER signature is returned only if it is at most 9
     * + 70 + 65 = 144 bytes, and null covers a missing key as well as any error.
     */
    public static byte[] signWithAttestedKey(String alias, byte[] message) {
        if (alias == null || message == null || message.length == 0 ||
                message.length > 24 * 1024) return null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            if (key == null) return null;
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(message);
            final byte[] der = signature.sign();
            return der.length <= 9 + 70 + 65 ? der : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Creates an X25519 (API 33+) or P-256 agreement key that expires after
     * EPHEMERAL_TTL_MS; the private key stays in Java. Returns the handle, the
     * algorithm byte and the public key padded to OFFSET_PUBLIC_SIZE bytes. */
    public static byte[] createEphemeralAgreement() {
        try {
            final long createdAt = SystemClock.elapsedRealtime();
            // Expired entries are swept on each creation. remove(key, value) removes an entry only
            // if it still maps to the entry that was checked.
            for (Integer staleHandle : EPHEMERAL_KEYS.keySet()) {
                final EphemeralAgreement stale = EPHEMERAL_KEYS.get(staleHandle);
                if (stale != null && createdAt - stale.createdAtMs > EPHEMERAL_TTL_MS)
                    EPHEMERAL_KEYS.remove(staleHandle, stale);
            }
            KeyPair pair = null;
            int algorithm = 0;
            int rawPublicSize = 0;
            // X25519 is used only on API 33 and up; if it fails there, the code falls through to
            // P-256 and the algorithm byte records which one was used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    final KeyPairGenerator generator = KeyPairGenerator.getInstance("XDH");
                    generator.initialize(NamedParameterSpec.X25519);
                    pair = generator.generateKeyPair();
                    algorithm = 1;
                    rawPublicSize = 32;
                } catch (Throwable ignored) {}
            }
            if (pair == null) {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
                pair = generator.generateKeyPair();
                algorithm = 2;
                rawPublicSize = OFFSET_PUBLIC_SIZE;
            }
            // The raw key is taken from the tail of the encoded public key: 32 bytes for X25519,
            // or the 65-byte point for P-256. It is copied to the start of a 65-byte buffer whose
            // unused bytes stay zero.
            final byte[] spki = pair.getPublic().getEncoded();
            if (spki == null || spki.length < rawPublicSize) return null;
            final byte[] rawPublic = new byte[OFFSET_PUBLIC_SIZE];
            System.arraycopy(spki, spki.length - rawPublicSize, rawPublic, 0, rawPublicSize);
            // A P-256 point must begin with 0x04, and an X25519 key may not be all zero. Either
            // failure zeroes the buffer and returns null before any handle is used.
            if ((algorithm == 2 && rawPublic[0] != 0x04) ||
                    (algorithm == 1 && isAllZero(rawPublic, 0, 32)))
                { Arrays.fill(rawPublic, (byte) 0); return null; }
            int handle = NEXT_EPHEMERAL_HANDLE.getAndIncrement();
            if (handle <= 0) {
                NEXT_EPHEMERAL_HANDLE.set(1);
                handle = NEXT_EPHEMERAL_HANDLE.getAndIncrement();
            }
            EPHEMERAL_KEYS.put(handle, new EphemeralAgreement(pair, algorithm, createdAt));
            // The output is 4 + 1 + 65 = 70 bytes: a big-endian handle, the algorithm byte and the
            // padded public key.
            final ByteArrayOutputStream encoded = new ByteArrayOutputStream(4 + 1 + rawPublic.length);
            final DataOutputStream output = new DataOutputStream(encoded);
            output.writeInt(handle);
            output.writeByte(algorithm);
            output.write(rawPublic);
            output.flush();
            Arrays.fill(rawPublic, (byte) 0);
            return encoded.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Decrypts an OffsetWireV7 envelope with the agreement key of the given
     * handle; the handle is consumed on every call. */
    public static byte[] decryptOffsetPack(int handle, byte[] message) {
        // The handle is removed before any checks, so a rejected or failed call still uses it up
        // and cannot be retried.
        final EphemeralAgreement agreement = EPHEMERAL_KEYS.remove(handle);
        // 1 + 65 + 52 + 12 + 2 + 16 = 148 bytes is the least accepted before parsing; the AAD
        // check below raises the real minimum to 180. An expired key returns null after it has
        // been removed.
        if (agreement == null || message == null || message.length < 1 + OFFSET_PUBLIC_SIZE + 52 + 12 + 2 + 16 ||
                message.length > 24 * 1024 || SystemClock.elapsedRealtime()
                - agreement.createdAtMs > EPHEMERAL_TTL_MS) return null;
        byte[] sharedSecret = null;
        byte[] storageKey = null;
        byte[] salt = null;
        try {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(message));
            final int algorithm = input.readUnsignedByte();
            final byte[] serverPublicCoordinate = new byte[OFFSET_PUBLIC_SIZE];
            input.readFully(serverPublicCoordinate);
            salt = new byte[52];
            input.readFully(salt);
            final byte[] nonce = new byte[12];
            input.readFully(nonce);
            final int aadLength = input.readUnsignedShort();
            // The algorithm byte must match the stored key. The AAD must be 32 to 4096 bytes, and
            // at least 16 bytes, the GCM tag, must follow it.
            if (algorithm != agreement.algorithm || aadLength < 32 ||
                    aadLength > 4096 || input.available() < aadLength + 16) return null;
            final byte[] aad = new byte[aadLength];
            input.readFully(aad);
            // Everything after the AAD is taken as ciphertext with its trailing tag.
            final byte[] ciphertext = new byte[input.available()];
            input.readFully(ciphertext);
            final KeyAgreement keyAgreement;
            final PublicKey serverPublic;
            if (algorithm == 1) {
                // An X25519 key fills only the first 32 of the 65 bytes. The rest must be zero,
                // and the key itself may not be all zero.
                if (anyNonZero(serverPublicCoordinate, 32, OFFSET_PUBLIC_SIZE) ||
                        isAllZero(serverPublicCoordinate, 0, 32)) return null;
                serverPublic = KeyFactory.getInstance("XDH").generatePublic(
                        new X509EncodedKeySpec(concat(X25519_SPKI_PREFIX,
                                Arrays.copyOf(serverPublicCoordinate, 32))));
                keyAgreement = KeyAgreement.getInstance("XDH");
            } else if (algorithm == 2 && serverPublicCoordinate[0] == 0x04) {
                serverPublic = KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(concat(P256_SPKI_PREFIX, serverPublicCoordinate)));
                keyAgreement = KeyAgreement.getInstance("ECDH");
            } else return null;
            keyAgreement.init(agreement.pair.getPrivate());
            keyAgreement.doPhase(serverPublic, true);
            sharedSecret = keyAgreement.generateSecret();
            // The info label ends with the algorithm byte, so X25519 and P-256 envelopes derive
            // different keys even from equal secrets and salts.
            storageKey = hkdfSha256(sharedSecret, salt, concat(
                    "kolson-offset-aead-v7".getBytes(StandardCharsets.US_ASCII),
                    new byte[] { (byte) algorithm }));
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(storageKey, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            // doFinal checks the GCM tag against ciphertext and AAD. A mismatch throws, and the
            // catch below returns null.
            return cipher.doFinal(ciphertext);
        } catch (Throwable ignored) {
            return null;
        } finally {
            // The shared secret, the derived key and the salt are zeroed on every path, including
            // early returns inside the try.
            if (sharedSecret != null) Arrays.fill(sharedSecret, (byte) 0);
            if (storageKey != null) Arrays.fill(storageKey, (byte) 0);
            if (salt != null) Arrays.fill(salt, (byte) 0);
        }
    }

    /**
     * Extracts with HMAC-SHA256 keyed by the salt, then runs one expand step with counter byte 1,
     * giving a 32-byte key used as AES-256. The intermediate key is zeroed afterwards.
     */
    private static byte[] hkdfSha256(byte[] sharedSecret, byte[] salt, byte[] info)
            throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        final byte[] pseudo = mac.doFinal(sharedSecret);
        try {
            mac.init(new SecretKeySpec(pseudo, "HmacSHA256"));
            mac.update(info);
            mac.update((byte) 1);
            return mac.doFinal();
        } finally { Arrays.fill(pseudo, (byte) 0); }
    }

    /**
     * Returns a new array holding first followed by second. Neither input is changed.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        final byte[] output = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, output, first.length, second.length);
        return output;
    }
    /**
     * to is exclusive. All bytes are ORed together instead of returning at the first non-zero one.
     */
    private static boolean isAllZero(byte[] bytes, int from, int to) {
        int diff = 0; for (int i = from; i < to; i++) diff |= bytes[i]; return diff == 0;
    }
    private static boolean anyNonZero(byte[] bytes, int from, int to) {
        return !isAllZero(bytes, from, to);
    }

    // static RFC5280 SubjectPublicKeyInfo prefixes for Java's X509 key decoder
    private static final byte[] X25519_SPKI_PREFIX = {
        48,42,48,5,6,3,43,101,110,3,33,0
    };
    /**
     * Prefixed to the 65-byte point in decryptOffsetPack so the result can be fed to
     * X509EncodedKeySpec.
     */
    private static final byte[] P256_SPKI_PREFIX = {
        48,89,48,19,6,7,42,-122,72,-50,61,2,1,6,8,42,-122,72,-50,61,3,1,7,3,66,0
    };

    /**
     * Only the nickname's length is logged, with -1 for null. A missing context or any failure
     * gives an empty string.
     */
    public static String getPlayerNickname() {
        try {
            final Context context = currentApplicationContext();
            if (context == null) return "";
            final String nickname = LauncherNickname.read(context);
            Log.i("NEIZZIR.Login", "nickname bridge length="
                    + (nickname == null ? -1 : nickname.length()));
            return nickname == null ? "" : nickname;
        } catch (Throwable throwable) {
            Log.w("NEIZZIR.Login", "nickname bridge failed: "
                    + throwable.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Null or empty messages are dropped. The toast is posted to the main looper, so this can be
     * called from any thread, and errors in showing it are ignored.
     */
    public static void showConnectionError(final String message) {
        if (message == null || message.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                final Context context = currentApplicationContext();
                if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Reaches ActivityThread.currentApplication through reflection. It prefers the application
     * context and falls back to the application object itself if that is null.
     */
    private static Context currentApplicationContext() throws Exception {
        final Class<?> activityThread = Class.forName("android.app.ActivityThread");
        final Method method =
                activityThread.getDeclaredMethod("currentApplication");
        final Object application = method.invoke(null);
        if (!(application instanceof Context)) return null;
        final Context context = ((Context) application).getApplicationContext();
        return context == null ? (Context) application : context;
    }

    /**
     * Returns null once the running total passes maximum. Example: with a 262144-byte maximum, a
     * 300 KiB asset stops at the first read that crosses that total.
     */
    private static byte[] readAsset(Context context, String name, int maximum)
            throws Exception {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream encoded = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > maximum) return null;
                encoded.write(buffer, 0, count);
            }
            return encoded.toByteArray();
        }
    }

    /**
     * Overwrites any existing file. The content is synced to storage before the stream closes.
     */
    private static void writeSyncedFile(File file, byte[] bytes) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
    }

    /**
     * requestStrongBox is applied only on API 28 and up. When StrongBox is requested but
     * unavailable, generation can throw StrongBoxUnavailableException, which createAttestedKey
     * catches.
     */
    private static void generateAttestedKey(String alias, byte[] challenge,
                                            boolean requestStrongBox) throws Exception {
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .setUserAuthenticationRequired(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            builder.setIsStrongBoxBacked(requestStrongBox);
        keyPairGenerator.initialize(builder.build());
        keyPairGenerator.generateKeyPair();
    }

    private static byte[] pinForHost(String host) {
        if (RU_HOST.equals(host)) return RU_SPKI_SHA256;
        if (EU_HOST.equals(host)) return EU_SPKI_SHA256;
        return null;
    }

    /**
     * Example: a socket supporting TLSv1.3 and TLSv1.2 gets both. One without TLSv1.3 gets TLSv1.2
     * alone, even if that version is not in its supported list.
     */
    private static String[] selectProtocols(SSLSocket socket) {
        final Set<String> supported = new HashSet<String>(Arrays.asList(socket.getSupportedProtocols()));
        if (supported.contains("TLSv1.3")) {
            return supported.contains("TLSv1.2")
                    ? new String[] { "TLSv1.3", "TLSv1.2" }
                    : new String[] { "TLSv1.3" };
        }
        return new String[] { "TLSv1.2" };
    }

    /**
     * The differences are ORed over every byte, so the running time depends only on the length and
     * not on where the first mismatch is.
     */
    private static boolean constantTimeEquals(byte[] left, byte[] right) {
        if (left == null || right == null || left.length != right.length) return false;
        int diff = 0;
        for (int i = 0; i < left.length; i++) diff |= left[i] ^ right[i];
        return diff == 0;
    }

    private static void closeQuietly(SSLSocket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (Throwable ignored) {}
    }

    /**
     * Streams are taken once when the session is created, so the read and write calls reuse them
     * instead of asking the socket each time.
     */
    private static final class Session {
        final SSLSocket socket;
        final InputStream in;
        final OutputStream out;

        Session(SSLSocket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }
    }

    /**
     * createdAtMs comes from elapsedRealtime, so the expiry check is unaffected by changes to the
     * wall clock.
     */
    private static final class EphemeralAgreement {
        final KeyPair pair;
        final int algorithm;
        final long createdAtMs;

        EphemeralAgreement(KeyPair pair, int algorithm, long createdAtMs) {
            this.pair = pair;
            this.algorithm = algorithm;
            this.createdAtMs = createdAtMs;
        }
    }

    // Trusts a server only by the SHA-256 of its leaf certificate's public key.
    private static final class PinOnlyTrustManager implements X509TrustManager {
        private final byte[] expectedPin;

        PinOnlyTrustManager(byte[] expectedPin) {
            // The pin is cloned, so later changes to the caller's array do not affect this check.
            this.expectedPin = expectedPin.clone();
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * Checks only the leaf: its encoded public key's SHA-256 must equal the pin. Chain order,
         * issuers and validity dates are not examined, and any non-certificate error is wrapped so
         * the handshake fails with a CertificateException.
         */
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (chain == null || chain.length == 0)
                throw new CertificateException("empty server certificate chain");
            try {
                final byte[] actual = MessageDigest.getInstance("SHA-256")
                        .digest(chain[0].getPublicKey().getEncoded());
                if (!constantTimeEquals(actual, expectedPin))
                    throw new CertificateException("server pin mismatch");
            } catch (CertificateException e) {
                throw e;
            } catch (Throwable e) {
                throw new CertificateException("server pin check failed", e);
            }
        }

        /**
         * Returns an empty issuer list, so no certificate authorities are advertised.
         */
        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
