/*
 * Builds a JSON snapshot of process, package, device-ID shape, storage, display, system settings,
 * permissions and network state for support dumps. collect runs each collector through section,
 * which catches any Throwable and writes an error object under that key instead, so all eight keys
 * are always present. Every collector reads only from the application context and none depends on
 * another's result. network runs last and blocks on three TCP connects of up to 2.5 seconds each,
 * plus the TLS probe. systemProperties and path are public helpers: system embeds the first, and
 * storage calls the second for every path it reports.
 */
package com.norvavex.bronline.neizzir.support

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import com.norvavex.bronline.neizzir.DeviceIdentity
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot of the device, install, storage and network state for support dumps.
 * Each section is collected on its own, so one failing read does not lose the rest.
 */
object SupportEnvironment {

    fun collect(context: Context): JSONObject {
        // Every collector receives the application context, so the snapshot does not depend on
        // which Activity or Service called collect.
        val app = context.applicationContext
        val out = JSONObject()
        section(out, "process") { process(app) }
        section(out, "package") { packageFacts(app) }
        section(out, "androidId") { androidId(app) }
        section(out, "storage") { storage(app) }
        section(out, "display") { display(app) }
        section(out, "system") { system(app) }
        section(out, "permissions") { permissions(app) }
        section(out, "network") { network(app) }
        return out
    }

    /**
     * The active network, proxy settings, carrier codes, TCP connect probes to the game's
     * endpoints and the TLS probe results.
     */
    private fun network(context: Context): JSONObject {
        val out = JSONObject()

        try {
            // Only this block is guarded by stateError. The system proxy, carrier codes, TCP
            // probes and TLS results below sit outside it and are still collected when it throws.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            out.put("active", active != null)
            val caps = active?.let { cm.getNetworkCapabilities(it) }
            if (caps != null) {
                // Every matching transport is listed, so a VPN over Wi-Fi yields ["wifi","vpn"].
                // An empty array means none of these four transports matched.
                val here = buildList {
                    listOf(
                        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
                        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
                        NetworkCapabilities.TRANSPORT_VPN to "vpn",
                        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
                    ).forEach { (transport, name) ->
                        if (caps.hasTransport(transport)) add(name)
                    }
                }
                out.put("transports", JSONArray(here))
                out.put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                out.put("validated", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            }
            // An HTTP proxy is recorded only as whether one is set.
            val props = active?.let { cm.getLinkProperties(it) }
            if (props != null) {
                out.put("httpProxy", props.httpProxy != null)
                // The private DNS getters exist from API 28. On older devices these keys are
                // absent rather than false.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    out.put("privateDns", props.isPrivateDnsActive)
                    // JSONObject.NULL keeps the key present when no server name is set; putting a
                    // plain null would remove the key instead.
                    out.put("privateDnsServer", props.privateDnsServerName ?: JSONObject.NULL)
                }
            }
        } catch (e: Throwable) {
            out.put("stateError", e.javaClass.simpleName)
        }

        // An HTTP proxy set as a JVM system property, separate from the network's link proxy.
        val proxy = System.getProperty("http.proxyHost")
        // Only presence is stored, and an empty host counts as no proxy.
        out.put("systemProxy", !proxy.isNullOrEmpty())

        // MCC/MNC identify the carrier.
        val cfg = context.resources.configuration
        // Configuration reports 0 for an undefined MCC or MNC, for example on a device without a
        // SIM.
        out.put("mcc", cfg.mcc)
        out.put("mnc", cfg.mnc)

        // Plain TCP connects to the game's endpoints, with the time each one took.
        val probes = JSONArray()
        // Entries are written in this list's order. Each host is passed through
        // SupportTlsProbe.target before connecting.
        listOf(
            Triple("auth RU", "203.0.113.10", 4041),
            Triple("auth EU", "203.0.113.20", 4041),
            Triple("https RU", "203.0.113.10", 443),
        ).forEach { (name, host, port) ->
            val entry = JSONObject().put("name", name).put("port", port)
            // The clock starts before the connect and is read on both paths. A connect that times
            // out reports roughly 2500 ms with a SocketTimeoutException, while a quick failure
            // reports far less.
            val t0 = SystemClock.elapsedRealtime()
            try {
                // use closes the socket whether connect succeeds or throws. Nothing is sent, so
                // tcp true shows only that the port accepted a connection.
                Socket().use { it.connect(InetSocketAddress(SupportTlsProbe.target(host), port), 2500) }
                entry.put("tcp", true)
            } catch (e: Throwable) {
                // A null message becomes an empty string, and longer messages are cut to 120
                // characters.
                entry.put("tcp", false)
                   .put("error", e.javaClass.simpleName)
                   .put("message", (e.message ?: "").take(120))
            }
            entry.put("ms", SystemClock.elapsedRealtime() - t0)
            probes.put(entry)
        }
        // The tls value that follows comes from SupportTlsProbe.run. If that call or the array
        // construction throws, tls becomes a one-string array naming the exception instead of
        // failing the network section.
        out.put("probes", probes)

        // TLS handshake results (SupportTlsProbe).
        out.put("tls", runCatching { JSONArray(SupportTlsProbe.run()) }
            .getOrElse { JSONArray().put("probe failed ${it.javaClass.simpleName}") })
        return out
    }

    /**
     * Errors are caught as well as Exceptions. The stored error object carries the full class name
     * and up to 200 characters of message, so a reader finds either data or an error object under
     * each section name.
     */
    private fun section(out: JSONObject, name: String, block: () -> JSONObject) {
        try {
            out.put(name, block())
        } catch (e: Throwable) {
            // one unreadable field must not cost the rest of the snapshot
            out.put(name, JSONObject().put("error", e.javaClass.name).put("message", (e.message ?: "").take(200)))
        }
    }

    private fun process(context: Context): JSONObject {
        // Example: uid 1010123 gives androidUser 10 and appId 10123; an app of the primary user
        // has androidUser 0.
        val uid = android.os.Process.myUid()
        return JSONObject()
            .put("uid", uid)
            // uid / 100000 is the Android user, the remainder is the app id.
            .put("androidUser", uid / 100_000)
            .put("appId", uid % 100_000)
            .put("pid", android.os.Process.myPid())
            .put("is64Bit", android.os.Process.is64Bit())
            .put("dataDir", context.applicationInfo.dataDir)
            .put("sourceDir", context.applicationInfo.sourceDir)
            .put("nativeLibraryDir", context.applicationInfo.nativeLibraryDir)
            .also { obj ->
                val um = context.getSystemService(android.content.Context.USER_SERVICE) as? android.os.UserManager
                // The safe cast means a missing UserManager simply leaves out the user fields.
                if (um != null) {
                    obj.put("systemUser", um.isSystemUser)
                    obj.put("profiles", um.userProfiles.size)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        // A failure here is swallowed so the process section keeps everything
                        // gathered so far.
                        try { obj.put("managedProfile", um.isManagedProfile) } catch (e: Throwable) {}
                    }
                }
            }
    }

    private fun packageFacts(context: Context): JSONObject {
        val pm = context.packageManager
        val obj = JSONObject()
        obj.put("name", context.packageName)

        // A null result becomes an empty array. More than one name means several packages share
        // this uid.
        val names = pm.getPackagesForUid(android.os.Process.myUid())?.toList() ?: emptyList()
        obj.put("packagesForUid", JSONArray(names))

        // A NameNotFoundException here is caught by section, which replaces the whole package
        // section with an error object.
        val info = pm.getPackageInfo(context.packageName, 0)
        // From API 28, longVersionCode also carries the major version in its upper 32 bits; older
        // releases only have the int versionCode, widened here.
        obj.put("versionCode", if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong())
        obj.put("versionName", info.versionName ?: JSONObject.NULL)
        obj.put("sharedUserId", info.sharedUserId ?: JSONObject.NULL)
        obj.put("firstInstallTime", info.firstInstallTime)
        // The wall clock is used below, so a clock set back after an update can make
        // minutesSinceUpdate negative. A package that was never updated has lastUpdateTime equal
        // to firstInstallTime.
        obj.put("lastUpdateTime", info.lastUpdateTime)
        // Minutes since the package was last updated.
        obj.put("minutesSinceUpdate", (System.currentTimeMillis() - info.lastUpdateTime) / 60_000L)
        // A base-only install with null splitNames reports 0.
        obj.put("splits", info.splitNames?.size ?: 0)
        obj.put("flagsDebuggable", (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // A second query is needed because GET_SIGNING_CERTIFICATES is only available from API
            // 28. Below that level the three signer fields are absent.
            val s = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            if (s != null) {
                // Counts only; the digests themselves are recorded below.
                obj.put("multipleSigners", s.hasMultipleSigners())
                obj.put("pastSigningCertificates", s.hasPastSigningCertificates())
                obj.put("signingHistory", s.signingCertificateHistory?.size ?: 0)
            }
        }
        // Digests of the application's own signing certificates.
        obj.put("signatureDigests", JSONArray(SupportAttestation.ownSignatureDigests(context)))
        // Each flag test masks one bit, so a set bit gives true whatever the other flags hold.
        val flags = context.applicationInfo.flags
        obj.put("flagStopped", (flags and ApplicationInfo.FLAG_STOPPED) != 0)
        obj.put("flagSuspended", (flags and ApplicationInfo.FLAG_SUSPENDED) != 0)
        obj.put("flagExternalStorage", (flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
        obj.put("enabled", context.applicationInfo.enabled)

        // Recorded, not acted on.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // On a failure, only installerError is added, and the package section keeps all
                // fields written above.
                val src = pm.getInstallSourceInfo(context.packageName)
                obj.put("installer", src.installingPackageName ?: JSONObject.NULL)
                obj.put("installInitiator", src.initiatingPackageName ?: JSONObject.NULL)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // The kind of source the package was installed from.
                    obj.put("installSourceKind", src.packageSource)
                }
            } else {
                // Before API 30 only the deprecated call exists, and it returns just the installer
                // name.
                @Suppress("DEPRECATION")
                obj.put("installer", pm.getInstallerPackageName(context.packageName) ?: JSONObject.NULL)
            }
        } catch (e: Throwable) {
            obj.put("installerError", e.javaClass.simpleName)
        }
        return obj
    }

    /** Selected system properties, read through the hidden SystemProperties class by reflection. */
    fun systemProperties(): JSONObject {
        val obj = JSONObject()
        // If the reflective class or method lookup fails, the object returns with only an error
        // key and no elapsedSinceBootMs.
        val clazz = try { Class.forName("android.os.SystemProperties") } catch (e: Throwable) { return obj.put("error", e.javaClass.simpleName) }
        val get = try { clazz.getMethod("get", String::class.java) } catch (e: Throwable) { return obj.put("error", e.javaClass.simpleName) }
        // Each value becomes an empty string when get returns null or a non-String, and "?" when
        // the invoke throws. Either way the key is still written.
        listOf(
            "sys.system_server.start_count",
            "sys.system_server.start_elapsed",
            "sys.system_server.start_uptime",
            "sys.boot_completed",
            "init.svc.keystore2",
            "ro.boottime.keystore2",
            "ro.boottime.zygote",
        ).forEach { key ->
            val value = try { (get.invoke(null, key) as? String) ?: "" } catch (e: Throwable) { "?" }
            obj.put(key, value)
        }
        // elapsedRealtime counts from boot and includes deep sleep, which puts it on the same
        // clock as the start_elapsed property.
        obj.put("elapsedSinceBootMs", android.os.SystemClock.elapsedRealtime())
        return obj
    }

    private fun androidId(context: Context): JSONObject {
        // A null ID yields only present false. The value itself is never stored, only its shape.
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val obj = JSONObject()
        obj.put("present", id != null)
        if (id == null) return obj
        // Only shape, never the value.
        obj.put("length", id.length)
        obj.put("trimmedLength", id.trim().length)
        // hexOnly is false for an empty string, even though all() would be true on it.
        val hex = id.isNotEmpty() && id.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        obj.put("hexOnly", hex)
        // upperCase only checks A to F. For "3F9a" both hexOnly and upperCase are true, while a
        // letter past F such as "g" is counted in otherCharacters instead.
        obj.put("upperCase", id.any { it in 'A'..'F' })
        obj.put("allZero", id.isNotEmpty() && id.all { it == '0' })
        obj.put("otherCharacters", id.count { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' })
        // Hex, 1 to 16 characters and not all zeros.
        obj.put("acceptedByLibrary", hex && id.length in 1..16 && !id.all { it == '0' })
        // DeviceIdentity.fallback is called only when DeviceIdentity.isBlank returns true. A throw
        // leaves computed empty, so substituteAvailable is false, and substituteError is added
        // only when lastError is non-null.
        if (DeviceIdentity.isBlank(id)) {
            var computed = ""
            runCatching { computed = DeviceIdentity.fallback() }
            obj.put("substituteAvailable", computed.isNotEmpty())
            DeviceIdentity.lastError?.let { obj.put("substituteError", it) }
        }
        return obj
    }

    private fun storage(context: Context): JSONObject {
        val obj = JSONObject()
        val state = Environment.getExternalStorageState()
        obj.put("externalState", state)
        obj.put("externalEmulated", Environment.isExternalStorageEmulated())
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            obj.put("allFilesAccess", Environment.isExternalStorageManager())
        }
        val gameFiles = context.getExternalFilesDir(null)
        // When getExternalFilesDir returns null, for example because storage is unmounted,
        // gameFiles is JSONObject.NULL and the whole directory listing is skipped.
        obj.put("gameFiles", gameFiles?.let { path(it) } ?: JSONObject.NULL)

        // What is actually in the game-files directory and its NEIZZIR subdirectory.
        if (gameFiles != null) {
            val top = JSONArray()
            // Names are sorted so repeated dumps list entries in the same order. list() returns
            // null for a missing or unreadable directory, which counts as zero entries.
            val names = gameFiles.list()?.sorted() ?: emptyList<String>()
            for (name in names.take(MAX_ENTRIES)) {
                top.put(path(File(gameFiles, name)).put("name", name))
            }
            // The count covers every name, while the array holds at most MAX_ENTRIES. With 300
            // entries, gameFilesEntries is 300 and gameFilesTop has 120 items.
            obj.put("gameFilesEntries", names.size)
            obj.put("gameFilesTop", top)

            // The subdirectory is always recorded. If it is absent, path reports exists false and
            // neizzirTop is an empty array.
            val bronline = File(gameFiles, "NEIZZIR")
            obj.put("neizzirDir", path(bronline))
            val inner = JSONArray()
            for (name in (bronline.list()?.sorted() ?: emptyList<String>()).take(MAX_ENTRIES)) {
                inner.put(path(File(bronline, name)).put("name", name))
            }
            obj.put("neizzirTop", inner)

            // The package directory that holds the game-files directory.
            val pkg = gameFiles.parentFile
            if (pkg != null) obj.put("packageDir", path(pkg))
        }
        obj.put("internalFiles", path(context.filesDir))
        return obj
    }

    /** A path plus what is known about it. */
    fun path(file: File): JSONObject {
        // A throw partway through, such as an IOException from canonicalPath, leaves the fields
        // already written and adds error.
        val obj = JSONObject()
        obj.put("path", file.absolutePath)
        try {
            obj.put("exists", file.exists())
            when {
                // kind is omitted when the path is neither a directory nor a file, which includes
                // a path that does not exist.
                file.isDirectory -> obj.put("kind", "dir")
                file.isFile -> obj.put("kind", "file").put("bytes", file.length())
            }
            // Recorded only when the canonical path differs from the absolute one.
            val canonical = file.canonicalPath
            if (canonical != file.absolutePath) {
                obj.put("canonical", canonical)
                // Example: an absolute path ending in /Neizzir with canonical path ending in
                // /NEIZZIR gives differsOnlyInCase true.
                obj.put("differsOnlyInCase", canonical.equals(file.absolutePath, ignoreCase = true))
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // java.nio.file is only available from API 26. The check looks at the final path
                // element only, not its parents.
                obj.put("symbolicLink", java.nio.file.Files.isSymbolicLink(file.toPath()))
            }
        } catch (e: Throwable) {
            obj.put("error", e.javaClass.name)
        }
        return obj
    }

    private fun display(context: Context): JSONObject {
        val obj = JSONObject()
        val cfg = context.resources.configuration
        val dm = context.resources.displayMetrics
        obj.put("pixels", "${dm.widthPixels}x${dm.heightPixels}")
        obj.put("densityDpi", dm.densityDpi)
        // This is the device's stable density, independent of the current display-size setting
        // reported by densityDpi.
        obj.put("stableDensityDpi", DisplayMetrics.DENSITY_DEVICE_STABLE)
        // Font scale in percent.
        obj.put("fontScale", (cfg.fontScale * 100f).toInt())
        obj.put("orientation", cfg.orientation)
        obj.put("screenDp", "${cfg.screenWidthDp}x${cfg.screenHeightDp}")
        obj.put("smallestWidthDp", cfg.smallestScreenWidthDp)
        // screenLayout and uiMode are bit fields, so they are written in hex to keep their masks
        // readable.
        obj.put("screenLayout", "0x" + Integer.toHexString(cfg.screenLayout))
        obj.put("uiMode", "0x" + Integer.toHexString(cfg.uiMode))
        // Several locales come out as one comma-separated string of BCP 47 tags in preference
        // order.
        obj.put("locales", cfg.locales.toLanguageTags())
        return obj
    }

    private fun system(context: Context): JSONObject {
        val obj = JSONObject()

        val cr = context.contentResolver
        // Developer and debugging settings: -1 when unset, -2 when unreadable.
        listOf(
            Settings.Global.ALWAYS_FINISH_ACTIVITIES,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            Settings.Global.ADB_ENABLED,
        ).forEach { key ->
            val value = try { Settings.Global.getInt(cr, key, -1) } catch (e: Throwable) { -2 }
            obj.put(key, value)
        }

        // Memory and power state that can throttle the game.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        obj.put("lowRamDevice", am.isLowRamDevice)
        obj.put("memoryClassMb", am.memoryClass)
        obj.put("largeMemoryClassMb", am.largeMemoryClass)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            obj.put("backgroundRestricted", am.isBackgroundRestricted)
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        obj.put("powerSaveMode", pm.isPowerSaveMode)
        obj.put("ignoringBatteryOptimizations", pm.isIgnoringBatteryOptimizations(context.packageName))
        // Reuses the public reflective reader, so property errors appear inside this object and
        // not as a failed system section.
        obj.put("properties", systemProperties())
        return obj
    }

    private fun permissions(context: Context): JSONObject {
        val obj = JSONObject()
        listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
            "android.permission.READ_LOGS",
        ).forEach { perm ->
            obj.put(perm.substringAfterLast('.'), context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
        }
        // Overlay access is a special app-op permission that checkSelfPermission does not report,
        // so it is queried through Settings.
        obj.put("overlay", Settings.canDrawOverlays(context))
        return obj
    }

    // Most directory entries listed per directory.
    private const val MAX_ENTRIES = 120

}
