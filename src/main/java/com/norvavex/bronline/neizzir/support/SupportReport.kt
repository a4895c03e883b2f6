/*
 * Builds the support ZIP for a support build. It reads the launcher key, Android ID, APK hash,
 * device and install facts, the stage journal and logcat. SupportAnalysis and SupportFindings turn
 * these into a conclusion. Everything is then written into report.json and archived with the raw
 * texts under a timestamped name. build is the only public entry point and calls the private
 * helpers below. Most collectors are wrapped so a failure becomes null, an empty default or an
 * error object, but the journal, logcat, exit-info and analysis calls are not wrapped and can
 * still throw out of build.
 */
package com.norvavex.bronline.neizzir.support

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.KolsonLibrary
import com.norvavex.bronline.neizzir.activities.main.util.KeyManager
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сборка Support ZIP.
 *
 * В отчёт report.json входят сами значения — ключ лаунчера и Android ID.
 * Каждый раздел обёрнут отдельно — битый раздел не ломает остальные.
 */
object SupportReport {

    /**
     * Divisor for every "Mb" field; integer division truncates, so 1,572,864 bytes becomes 1.
     */
    private const val MB = 1024L * 1024L
    /**
     * Limit handed to SupportLogcat.collect, 4 * 1024 * 1024 = 4,194,304.
     */
    private const val MAX_LOGCAT = 4 * 1024 * 1024

    /**
     * What build hands back: the written archive, the full conclusion text after redactor.redact,
     * the step where analysis stopped, and a LinkedHashMap copy of the redactor counts.
     */
    class Result(
        val file: File,
        val conclusion: String,
        val stoppedAt: String,
        val redaction: Map<String, Int>
    )

    /**
     * All helpers receive the application context, so none of them is tied to the calling
     * component.
     */
    fun build(context: Context): Result {
        val ctx = context.applicationContext
        /**
         * A non-support build fails here with IllegalStateException, before anything is read or
         * written.
         */
        val info = SupportMode.info(ctx) ?: error("Это не Support-сборка")
        val apk = apkIdentity(ctx)
        val key = readKey(ctx)
        val androidId = readAndroidId(ctx)
        // Отчёт отдаётся как есть, без вырезания чувствительного.
        val redactor = SupportRedactor(emptyList(), enabled = false)

        /**
         * Journal and logcat are read once and shared by analysis, findings and the ZIP entries,
         * so all three describe the same snapshot.
         */
        val journal = SupportJournal.readLines()
        val logcat = SupportLogcat.collect(ctx, MAX_LOGCAT)

        // Живое состояние библиотеки, если она загружена в этот процесс.
        val loadedNow = KolsonLibrary.isLibraryLoaded()
        /**
         * Native status and premium are queried only when the library is already loaded; a
         * throwing call yields null, later stored as JSONObject.NULL.
         */
        val secNow = if (loadedNow) runCatching { KolsonLibrary.getSecurityStatus() }.getOrNull() else null
        val premNow = if (loadedNow) runCatching { KolsonLibrary.isPremiumUser() }.getOrNull() else null
        /**
         * Path is <parent of filesDir>/files/NEIZZIR/status.txt, falling back to filesDir itself
         * when it has no parent.
         */
        val statusFile = File(File(ctx.filesDir.parentFile ?: ctx.filesDir, "files/NEIZZIR"), "status.txt")
        /**
         * Only the first 40 characters of the trimmed text are kept; a missing file gives null.
         */
        val statusTxt = statusFile.takeIf { it.isFile }?.readText()?.trim()?.take(40)

        /**
         * statusTxtAgeMs is now minus lastModified, e.g. a file touched 90 s ago gives 90000; null
         * when the file is absent.
         */
        val analysis = SupportAnalysis.analyze(
            SupportAnalysis.Input(
                journal = journal,
                logcat = logcat,
                pid = android.os.Process.myPid(),
                libraryLoaded = loadedNow,
                securityStatus = secNow,
                nativePremium = premNow,
                statusTxt = statusTxt,
                statusTxtAgeMs = if (statusFile.isFile) System.currentTimeMillis() - statusFile.lastModified() else null
            )
        )

        /**
         * Exit reasons are gathered with the redactor; its list and anrTrace are used again for
         * the findings and the archive.
         */
        val exit = SupportExitInfo.collect(ctx, redactor)
        // Каждый собиратель — под своей обёрткой: битый раздел не должен
        // оставить ZIP без всего остального (разбор находок тоже обёрнут).
        fun part(read: () -> org.json.JSONObject): org.json.JSONObject = runCatching(read).getOrElse {
            // A failed collector becomes {"error": class name, "message": first 200 chars}, so
            // findings and report.json still get a JSONObject.
            org.json.JSONObject().put("error", it.javaClass.name).put("message", (it.message ?: "").take(200))
        }
        val environment = part { SupportEnvironment.collect(ctx) }
        val attestation = part { SupportAttestation.probe(ctx) }
        val native = part { SupportNativeCrash.collect(ctx) }
        val server = part { SupportServer.state(ctx) }
        /**
         * Sections that hold only an error object are still passed in; if analysis itself throws,
         * a single "note" finding stands in for the list.
         */
        val findings = runCatching {
            SupportFindings.analyze(SupportFindings.Input(
                journal = journal, logcat = logcat,
                environment = environment, attestation = attestation,
                nativeCrash = native, exits = exit.list, server = server
            ))
        }.getOrElse {
            listOf(SupportFindings.Finding("findings_failed", "note",
                "Разбор находок не выполнен", "${it.javaClass.name}: ${it.message ?: ""}",
                "Данные разделов отчёта при этом на месте."))
        }
        /**
         * Ranked plain-text form of the findings, appended to the conclusion below.
         */
        val ranked = SupportFindings.toText(findings)

        /**
         * Conclusion, a blank line, the findings header, then the ranked text with trailing
         * whitespace removed.
         */
        val conclusionFull = analysis.conclusion +
            "\n\nНаходки:\n" + ranked.trimEnd()

        val exitList = exit.list
        val anr = exit.anrTrace
        /**
         * The crash text is read only when that path is a regular file; otherwise no
         * java_crash.txt entry is written.
         */
        val crashFile = SupportCrash.file(ctx).takeIf { it.isFile }
        val crash = crashFile?.readText(Charsets.UTF_8)?.let { redactor.redact(it) }
        val logcatOut = redactor.redact(logcat)
        val journalText = redactor.redact(journal.joinToString("\n"))

        /**
         * Locale.US keeps ASCII digits in the name; the time uses the device's default time zone.
         */
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val report = JSONObject()
        /**
         * Schema version of report.json.
         */
        report.put("schema", 1)
        // Отчёт отдаётся как есть, без маскировки.
        report.put("redacted", false)
        report.put("createdAt", System.currentTimeMillis())
        report.put("supportTag", info.tag)
        report.put("supportJobId", info.jobId)
        /**
         * releaseId is the first 32 of the 64 hex characters of the APK hash; if hashing failed
         * both are empty and sizeBytes is 0.
         */
        report.put("apk", JSONObject()
            .put("sha256", apk.first)
            .put("releaseId", apk.first.take(32))
            .put("sizeBytes", apk.second)
            .put("versionName", packageVersionName(ctx))
            .put("versionCode", packageVersionCode(ctx))
            .put("launcherVersion", launcherVersion(ctx))
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
            .put("is64Bit", android.os.Process.is64Bit()))
        // Значения в открытом виде — ключ и Android ID попадают в report.json.
        report.put("identity", JSONObject()
            .put("key", key.ifBlank { JSONObject.NULL })
            .put("androidId", androidId.ifBlank { JSONObject.NULL })
            .put("deviceId", (runCatching { DeviceIdentity.current(ctx) }.getOrNull()?.ifBlank { null })
                ?.let { it } ?: JSONObject.NULL))
        /**
         * Device and install sections are built by helpers that catch their own errors field by
         * field or as a whole.
         */
        report.put("device", deviceInfo(ctx))
        report.put("install", installInfo(ctx))
        /**
         * keyFact takes the launcher's premium verdict from analysis and the status.txt text;
         * either may be JSON null.
         */
        report.put("keyFact", JSONObject()
            .put("premiumByLauncher", analysis.keyPremium ?: JSONObject.NULL)
            .put("statusTxt", statusTxt ?: JSONObject.NULL))
        report.put("sessionFact", JSONObject()
            .put("libraryLoaded", loadedNow)
            .put("securityStatus", secNow ?: JSONObject.NULL)
            .put("premiumSessionActive", premNow ?: JSONObject.NULL))
        /**
         * One object per analysis step in its original order, with detail run through the
         * redactor.
         */
        report.put("chain", JSONArray().apply {
            for (s in analysis.steps) {
                put(JSONObject()
                    .put("id", s.id)
                    .put("title", s.title)
                    .put("state", s.state)
                    .put("detail", redactor.redact(s.detail)))
            }
        })
        /**
         * Same value as Result.stoppedAt.
         */
        report.put("stoppedAt", analysis.stoppedAt)
        report.put("conclusion", redactor.redact(conclusionFull))
        /**
         * Native auth trail lines, each passed through the redactor.
         */
        report.put("authTrail", JSONArray().apply {
            for (line in analysis.nativeTrail) put(redactor.redact(line))
        })
        /**
         * Findings serialized as JSON next to their text form inside the conclusion.
         */
        report.put("findings", SupportFindings.toJson(findings))
        // Сырые данные разделов: финальный вывод выше, исходные данные — здесь.
        report.put("environment", environment)
        /**
         * Raw section objects, possibly error objects from part.
         */
        report.put("attestation", attestation)
        report.put("server", server)
        report.put("nativeCrash", native)
        /**
         * Per-kind counters from the redactor, copied as they stand after all redact calls above.
         */
        report.put("redaction", JSONObject().apply {
            for ((kind, n) in redactor.counts) put(kind, n)
        })

        /**
         * External app files dir when available, internal filesDir otherwise; if mkdirs fails,
         * opening the output stream throws.
         */
        val outDir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "support").apply { mkdirs() }
        /**
         * The tag is passed through safe so it can appear in a file name.
         */
        val target = File(outDir, "neizzir-support-${safe(info.tag)}-$stamp.zip")
        /**
         * use closes the stream, which finishes the archive; anr_trace.txt and java_crash.txt
         * appear only when their data exists.
         */
        ZipOutputStream(target.outputStream().buffered()).use { zos ->
            entry(zos, "report.json", report.toString(2))
            entry(zos, "journal.jsonl", journalText)
            entry(zos, "logcat.txt", logcatOut)
            entry(zos, "exit_info.json", exitList.toString(2))
            if (anr != null) entry(zos, "anr_trace.txt", anr)
            if (crash != null) entry(zos, "java_crash.txt", crash)
            entry(zos, "REDACTION.txt", redactionNote(redactor.counts))
        }
        /**
         * The conclusion is redacted again here because the report copy was put into JSON, not
         * kept.
         */
        return Result(target, redactor.redact(conclusionFull), analysis.stoppedAt, LinkedHashMap(redactor.counts))
    }

    /**
     * Each entry is opened, filled with the UTF-8 bytes of the text, then closed before the next
     * one starts.
     */
    private fun entry(zos: ZipOutputStream, name: String, text: String) {
        zos.putNextEntry(ZipEntry(name))
        zos.write(text.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }

    /**
     * Returns fixed text describing what the archive contains and what is never collected.
     */
    private fun redactionNote(counts: Map<String, Int>): String = buildString {
        append("Из отчёта ничего не вырезано.\n\n")
        append("Отчёт содержит как есть: ключ лаунчера и Android ID (report.json, раздел identity),\n")
        append("сведения об устройстве, журнал этапов, logcat приложения, причины завершений процесса\n")
        append("и стек последнего Java-краша. Его получает только поддержка лаунчера.\n")
        append("В report.json также входят: находки, сведения об установке и хранилище (UID, пользователь Android,\n")
        append("подписи, форма Android ID, пути папок игры), содержимое сертификата пробного ключа аттестации,\n")
        append("состояние сервера NEIZZIR DM и выжимка последнего нативного краха (место в библиотеке и отметки).\n")
        append("Не собираются вовсе: сырые сетевые пакеты, дампы памяти, нативный файл краха с регистрами.\n")
    }

    // ── источники данных ──────────────────────────────────────────────

    private fun readKey(context: Context): String =
        try { KeyManager.readSavedKey(context).trim() } catch (_: Throwable) { "" }

    /**
     * A null result or any exception gives "", which the identity section turns into JSON null via
     * ifBlank.
     */
    private fun readAndroidId(context: Context): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (_: Throwable) { "" }

    /**
     * Builds the device section; the local put stores JSON null when a value is null or its reader
     * throws, so one bad field keeps the rest.
     */
    private fun deviceInfo(context: Context): JSONObject {
        val o = JSONObject()
        // Каждое поле читается отдельно: ошибка одного поля даёт null
        // и не обрывает сбор всего раздела.
        fun put(key: String, value: () -> Any?) { try { o.put(key, value() ?: JSONObject.NULL) } catch (_: Throwable) { o.put(key, JSONObject.NULL) } }
        put("android") { Build.VERSION.RELEASE }
        put("api") { Build.VERSION.SDK_INT }
        put("securityPatch") { Build.VERSION.SECURITY_PATCH }
        put("manufacturer") { Build.MANUFACTURER }
        put("brand") { Build.BRAND }
        put("model") { Build.MODEL }
        put("device") { Build.DEVICE }
        put("product") { Build.PRODUCT }
        put("hardware") { Build.HARDWARE }
        put("board") { Build.BOARD }
        put("buildId") { Build.DISPLAY }
        put("fingerprint") { Build.FINGERPRINT }
        put("buildType") { Build.TYPE }
        put("buildTags") { Build.TAGS }
        put("abis") { JSONArray(Build.SUPPORTED_ABIS.toList()) }
        put("locale") { Locale.getDefault().toLanguageTag() }
        put("timeZone") { TimeZone.getDefault().id }
        // Whole minutes since boot, e.g. 3,725,000 ms / 60,000 = 62.
        put("uptimeMin") { SystemClock.elapsedRealtime() / 60_000 }
        // Formatted as width x height @dpi, e.g. "1080x2400 @440dpi".
        put("screen") { val dm = context.resources.displayMetrics
            "${dm.widthPixels}x${dm.heightPixels} @${dm.densityDpi}dpi" }
        put("memory") {
            val mi = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            // Total and available RAM in whole megabytes plus the system low-memory flag.
            JSONObject().put("totalMb", mi.totalMem / MB).put("availableMb", mi.availMem / MB)
                .put("lowMemory", mi.lowMemory)
        }
        put("storage") {
            // Free and total space of the data partition; externalFreeMb is added only when the
            // external files dir exists.
            val stat = StatFs(Environment.getDataDirectory().path)
            JSONObject().put("dataFreeMb", stat.availableBytes / MB)
                .put("dataTotalMb", stat.totalBytes / MB)
                .also { st ->
                    context.getExternalFilesDir(null)?.let { d ->
                        val s = StatFs(d.path)
                        st.put("externalFreeMb", s.availableBytes / MB)
                    }
                }
        }
        put("battery") {
            // With a null receiver this returns the last sticky battery intent without registering
            // anything.
            val bat = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Percent = level * 100 / scale, e.g. 45 of 50 gives 90; a missing level or scale
            // gives null.
            if (level >= 0 && scale > 0) level * 100 / scale else null
        }
        // True when any listed path exists.
        put("suBinary") { SU_PATHS.any { File(it).exists() } }
        // Joins fingerprint, hardware, product and model in lowercase and reports the first listed
        // word found, or JSON null.
        put("emulatorHint") { val fp = (Build.FINGERPRINT + " " + Build.HARDWARE + " " + Build.PRODUCT +
            " " + Build.MODEL).lowercase(Locale.ROOT)
            EMULATOR_WORDS.firstOrNull { fp.contains(it) } }
        return o
    }

    /**
     * One runCatching guards the whole block, so a failure midway leaves the fields already put
     * and drops the rest.
     */
    private fun installInfo(context: Context): JSONObject {
        val o = JSONObject()
        runCatching {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            o.put("packageName", context.packageName)
                .put("firstInstallTime", pi.firstInstallTime)
                .put("lastUpdateTime", pi.lastUpdateTime)
                .put("targetSdk", context.applicationInfo.targetSdkVersion)
            // API 30+ uses getInstallSourceInfo; older versions use the deprecated
            // getInstallerPackageName.
            val installer = if (Build.VERSION.SDK_INT >= 30)
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            else @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
            o.put("installer", installer ?: JSONObject.NULL)
        }
        return o
    }

    /** SHA-256 и размер APK приложения. */
    private fun apkIdentity(context: Context): Pair<String, Long> {
        // Streams the installed APK through SHA-256 in 1 MiB chunks; any failure yields "" and 0.
        return runCatching {
            val apk = File(context.applicationInfo.sourceDir)
            val digest = MessageDigest.getInstance("SHA-256")
            apk.inputStream().use { input ->
                val buf = ByteArray(1024 * 1024)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream, which ends the loop.
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
            digest.digest().joinToString("") { b -> "%02x".format(b) } to apk.length()
        }.getOrDefault("" to 0L)
    }

    /**
     * An identifier of 0 means there is no raw "version" resource, giving ""; otherwise the
     * trimmed first line is returned.
     */
    private fun launcherVersion(context: Context): String = runCatching {
        val id = context.resources.getIdentifier("version", "raw", context.packageName)
        if (id == 0) "" else context.resources.openRawResource(id).bufferedReader()
            .use { it.readLine().orEmpty().trim() }
    }.getOrDefault("")

    /**
     * Empty string when versionName is null or the lookup fails.
     */
    private fun packageVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    @Suppress("DEPRECATION")
    private fun packageVersionCode(context: Context): Long = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; earlier versions widen the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    }.getOrDefault(0L)

    /**
     * Replaces anything outside letters, digits, '_' and '-', then keeps 32 chars, e.g. "ab c/1"
     * becomes "ab_c_1"; an empty tag gives "support".
     */
    private fun safe(text: String): String =
        text.replace(Regex("[^A-Za-z0-9_-]"), "_").take(32).ifEmpty { "support" }

    /**
     * Paths checked by suBinary.
     */
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/app/Superuser.apk", "/data/adb/magisk"
    )
    /**
     * Lowercase substrings matched by emulatorHint, in this order.
     */
    private val EMULATOR_WORDS = listOf(
        "generic", "emulator", "goldfish", "ranchu", "vbox", "nox", "mumu",
        "bluestacks", "ldplayer", "memu", "sdk_gphone", "android sdk built for"
    )
}
