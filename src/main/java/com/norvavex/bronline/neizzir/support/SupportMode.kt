/*
 * Reads the support settings from a bundled JSON asset once per process and exposes them as Info.
 * The result is null when the asset cannot be opened or parsed.
 */
package com.norvavex.bronline.neizzir.support

import android.content.Context
import org.json.JSONObject

/**
 * Признак сборки для поддержки: читается один раз из assets `kolson/support.json`.
 */
object SupportMode {

    const val ASSET = "kolson/support.json"

    @Volatile
    private var info: Info? = null

    @Volatile
    private var loaded = false

    @JvmStatic
    fun info(context: Context): Info? {
        // Double-checked: loaded is volatile and written after info, so a caller that sees it true
        // also sees the result. A failed read is cached as null too, so isEnabled stays false
        // without reading again.
        if (!loaded) {
            synchronized(this) {
                if (!loaded) {
                    info = read(context.applicationContext)
                    loaded = true
                }
            }
        }
        return info
    }

    @JvmStatic
    fun isEnabled(context: Context): Boolean = info(context) != null

    /**
     * Any exception, from a missing asset to malformed JSON, becomes null; absent keys instead
     * take the defaults below and still yield an Info.
     */
    private fun read(context: Context): Info? = try {
        val text = context.assets.open(ASSET).use { it.readBytes().toString(Charsets.UTF_8) }
        val json = JSONObject(text)
        val urls = ArrayList<String>()
        json.optJSONArray("uploadUrls")?.let { array ->
            for (i in 0 until array.length()) {
                // optString gives an empty string for a null entry, which the https check then
                // skips.
                val url = array.optString(i)

                /**
                 * Берутся только HTTPS-адреса.
                 */
                if (url.startsWith("https://")) urls.add(url)
            }
        }
        Info(
            tag = json.optString("tag", "support"),
            jobId = json.optString("jobId", ""),
            createdAt = json.optLong("createdAt", 0L),
            expiresAt = json.optLong("expiresAt", 0L),
            uploadToken = json.optString("uploadToken", ""),
            uploadUrls = urls,
        )
    } catch (_: Exception) {
        null
    }

    class Info(
        val tag: String,
        val jobId: String,
        val createdAt: Long,
        val expiresAt: Long,
        val uploadToken: String,
        val uploadUrls: List<String>,
    )
}
