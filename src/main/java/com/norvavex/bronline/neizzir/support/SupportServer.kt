/*
 * Builds a JSON snapshot of how a server gets chosen and can send a short summary of it to the
 * trace. state runs four readers in a fixed order: toggle, policy, catalog, nativePaths. Each
 * reader is wrapped so that a failing one yields an error object and the rest of the snapshot is
 * still built. policy must run before catalog, because catalog matches its entries against the
 * endpoint strings that policy produced. journal pulls a few fields out of that snapshot, uses a
 * default for any that are missing, and emits them as one trace event.
 */
package com.norvavex.bronline.neizzir.support

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import java.io.File
import kotlin.io.readBytes
import kotlin.io.readText
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

/**
 * Диагностика выбора сервера: собирает состояние настройки, policy-ассета,
 * кэша каталога серверов и видимости путей для нативного слоя.
 * В трассу пишется только при активном журнале ([journal]).
 */
object SupportServer {

    // предел размера каталога, который читается целиком
    private const val MAX_CATALOG = 256 * 1024
    /**
     * Caps how many catalog entries are copied into the list array; the counters still cover every
     * entry.
     */
    private const val MAX_LISTED = 24

    /**
     * Each call re-reads the assets and files; nothing is kept between calls.
     */
    fun state(context: Context): JSONObject {
        val app = context.applicationContext
        val out = JSONObject()
        section(out, "toggle") { toggle(app) }
        // при ошибке policy каталог получает объект с описанием ошибки
        val policy = try {
            policy(app)
        } catch (t: Throwable) {
            JSONObject().put("error", t.javaClass.name)
        }
        out.put("policy", policy)
        section(out, "catalog") { catalog(app, policy) }
        section(out, "nativePaths") { nativePaths(app) }
        return out
    }

    /** Пишет сводку состояния в трассу; без активного журнала не делает ничего, ошибки глотает. */
    fun journal(context: Context) {
        if (!SupportJournal.isActive()) return
        // runCatching drops any exception from building the snapshot or from the trace call, so
        // diagnostics never reach the caller.
        runCatching {
            val s = state(context)
            val c = s.optJSONObject("catalog")
            val p = s.optJSONObject("policy")
            val n = s.optJSONObject("nativePaths")
            val t = s.optJSONObject("toggle")
            // enabled is true only when the toggle's isServer reads as 1; a missing toggle section
            // or key yields -1 and so false.
            SupportTrace.launch(
                "D1_dm_state",
                mapOf(
                    "enabled" to (t?.optInt("isServer", -1) == 1),
                    "catalog" to (c?.optInt("entries", -1) ?: -1),
                    "listed" to (c?.optBoolean("protectedServerListed", false) ?: false),
                    "policyAsset" to (p?.optBoolean("assetPresent", false) ?: false),
                    "policyExpired" to (p?.optBoolean("anyExpired", false) ?: false),
                    "nativeSees" to (n?.optBoolean("catalogVisible", false) ?: false),
                ),
            )
        }
    }

    /**
     * Stores the result of read() under name, or on any Throwable an object with the exception
     * class name and at most 200 characters of its message.
     */
    private inline fun section(out: JSONObject, name: String, read: () -> JSONObject) {
        out.put(
            name,
            try {
                read()
            } catch (t: Throwable) {
                JSONObject().put("error", t.javaClass.name).put("message", t.message.orEmpty().take(200))
            },
        )
    }

    /**
     * Выбор сервера: значение `isServer` из `settings.ini`, прочитанное через
     * [SettingsRepository], и наличие пользовательского каталога на внешнем хранилище.
     */
    private fun toggle(context: Context): JSONObject {
        val file = File(context.filesDir, "settings.ini")
        val out = JSONObject().put("settingsFile", file.isFile)
        if (file.isFile) {
            // isServer is added only when settings.ini exists as a regular file.
            out.put("isServer", SettingsRepository(context).readKeyValue(file, "isServer"))
        }
        // Only the presence of the override file is reported; its contents are not read here.
        out.put("userCatalogOverride", File("/sdcard/1NEIZZIR/servers/servers.json").isFile)
        return out
    }

    /**
     * Policy-ассет `kolson/servers.json`: размеры ассета и подписи, установленная копия
     * и её совпадение с ассетом, записи с `serverId` и признаком истечения.
     */
    private fun policy(context: Context): JSONObject {
        val out = JSONObject()
        // A missing or unreadable asset becomes null, so assetPresent is false and the entry scan
        // below is skipped.
        val asset = runCatching { context.assets.open("kolson/servers.json").use { it.readBytes() } }.getOrNull()
        // Only the signature's byte count is recorded, -1 when it can't be opened; its content is
        // not checked here.
        val assetSignature = runCatching { context.assets.open("kolson/servers.json.sig").use { it.readBytes().size } }.getOrDefault(-1)
        out.put("assetPresent", asset != null)
        out.put("assetBytes", asset?.size ?: -1)
        out.put("signatureBytes", assetSignature)

        val installed = File(context.filesDir, "NEIZZIR/policy/servers.json")
        val installedSig = File(context.filesDir, "NEIZZIR/policy/servers.json.sig")
        out.put("installed", installed.isFile)
        // -1 marks an absent installed signature.
        out.put("installedSignatureBytes", if (installedSig.isFile) installedSig.length() else -1L)
        if (asset != null && installed.isFile) {
            // Compares the whole installed file byte for byte; the key is absent unless both the
            // asset and the installed copy exist.
            out.put("installedMatchesAsset", installed.readBytes().contentEquals(asset))
        }

        val entries = JSONArray()
        var anyExpired = false
        if (asset != null) {
            val nowSec = System.currentTimeMillis() / 1000
            // objects also returns nested objects down to depth 4, so any of them carrying a
            // serverId key is reported, not only top-level ones.
            for (item in objects(String(asset))) {
                if (!item.has("serverId")) continue
                val expiresAt = item.optLong("expiresAt", 0)
                // 0 означает запись без срока
                val expired = expiresAt in 1..(nowSec - 1)
                anyExpired = anyExpired || expired
                entries.put(
                    JSONObject()
                        .put("serverId", item.optString("serverId"))
                        .put("endpoint", endpoint(item))
                        .put("", item.opt("") ?: JSONObject.NULL)
                        .put("minimumBuildId", item.opt("minimumBuildId") ?: JSONObject.NULL)
                        .put("expiresAt", expiresAt)
                        .put("expired", expired),
                )
            }
        }
        out.put("entries", entries)
        out.put("anyExpired", anyExpired)
        return out
    }

    /**
     * Кэш каталога `NEIZZIR/servers.json`: возраст, размер, число записей с endpoint,
     * пригодных записей и признак того, что в каталоге есть endpoint из policy.
     * В `list` попадает не более [MAX_LISTED] записей.
     */
    private fun catalog(context: Context, policy: JSONObject): JSONObject {
        val out = JSONObject()
        val file = File(context.filesDir, "NEIZZIR/servers.json")
        out.put("present", file.isFile)
        // A missing catalog yields only present set to false.
        if (!file.isFile) return out
        out.put("bytes", file.length())
        // Age in whole minutes, truncated: a file written 119 seconds ago gives 1.
        out.put("ageMin", (System.currentTimeMillis() - file.lastModified()) / 60_000)
        // The size is checked before reading, so an oversized file still reports bytes and age but
        // no entry data.
        if (file.length() > MAX_CATALOG) return out.put("error", "too_large")

        // учитываются только записи с непустым endpoint
        val objects = objects(file.readText()).filter { endpoint(it).isNotEmpty() }
        out.put("entries", objects.size)
        val policyEndpoints = buildSet {
            val array = policy.optJSONArray("entries") ?: JSONArray()
            for (idx in 0 until array.length()) {
                // continue skips array slots that are not objects.
                add(array.optJSONObject(idx)?.optString("endpoint") ?: continue)
            }
        }

        val listed = JSONArray()
        var protectedServer = false
        var withPortCount = 0
        for (item in objects) {
            val e = endpoint(item)
            val hit = e in policyEndpoints
            protectedServer = protectedServer || hit
            // A usable entry has a non-negative id and a port in 1..65535: id 3 with port 7777
            // counts, while id -1 or port 70000 does not.
            if (item.optInt("id", -1) >= 0) {
                val port = item.optInt("port", 0)
                if (port in 1..65535) withPortCount++
            }
            if (listed.length() < MAX_LISTED) {
                listed.put(
                    JSONObject()
                        .put("name", item.optString("name").ifEmpty { item.optString("title") }.take(60))
                        .put("endpoint", e)
                        .put("id", item.opt("id") ?: JSONObject.NULL)
                        .put("usable", item.optInt("id", -1) >= 0 && (item.optInt("port", 0) in 1..65535))
                        .put("protected", hit),
                )
            }
        }
        out.put("usableEntries", withPortCount)
        out.put("protectedServerListed", protectedServer)
        out.put("list", listed)
        return out
    }

    /**
     * Сравнивает `filesDir` контекста с путём `/data/data/<pkg>/files` и проверяет,
     * читаются ли по нему каталог и установленная policy.
     */
    private fun nativePaths(context: Context): JSONObject {
        val out = JSONObject()
        val filesDir = context.filesDir
        // The path is built from the package name alone, independent of what filesDir returns.
        val selfNativeFiles = File("/data/data/${context.packageName}/files")
        out.put("filesDir", filesDir.absolutePath)
        out.put("nativeDir", selfNativeFiles.absolutePath)
        // canonicalPath resolves symlinks, so two spellings of the same directory compare equal;
        // an IO error gives false.
        out.put("sameDirectory", runCatching { filesDir.canonicalPath == selfNativeFiles.canonicalPath }.getOrDefault(false))
        val nativeCatalog = File(selfNativeFiles, "NEIZZIR/servers.json")
        // Checks existence and readability for this process only.
        out.put("catalogVisible", nativeCatalog.isFile && nativeCatalog.canRead())
        val nativePolicy = File(selfNativeFiles, "NEIZZIR/policy/servers.json")
        out.put("policyVisible", nativePolicy.isFile && nativePolicy.canRead())
        return out
    }

    /**
     * The host is the first non-empty value among the looked-up keys; for example address srv with
     * port 7777 gives srv:7777, while a missing or zero port gives an empty string.
     */
    private fun endpoint(item: JSONObject): String {
        val host = item.optString("").ifEmpty { item.optString("address") }.ifEmpty { item.optString("host") }
        val port = item.optInt("port", 0)
        return if (host.isNotEmpty() && port > 0) "$host:$port" else ""
    }

    // все объекты документа, включая вложенные, до глубины 4
    private fun objects(text: String): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        fun walk(value: Any?, depth: Int) {
            // The root is at depth 0 and each array or object level adds 1, so a root array's
            // objects sit at depth 1 and anything deeper than 4 is ignored.
            if (depth > 4) return
            when (value) {
                is JSONArray -> repeat(value.length()) { walk(value.opt(it), depth + 1) }
                is JSONObject -> {
                    // Each object is added before its children, so the result is in preorder.
                    out.add(value)
                    val keys = value.keys()
                    while (keys.hasNext()) {
                        val child = value.opt(keys.next())
                        if (child is JSONArray || child is JSONObject) walk(child, depth + 1)
                    }
                }
            }
        }
        val trimmed = text.trim()
        // Malformed text throws JSONException here, which reaches the section wrapper or the try
        // in state.
        walk(if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed), 0)
        return out
    }
}
