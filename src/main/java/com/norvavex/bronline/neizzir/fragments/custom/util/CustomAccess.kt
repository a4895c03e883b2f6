/*
 * Decides whether a custom catalog item may be installed and lists the targets a custom item can
 * replace. check() returns normally when access is allowed and throws through error() otherwise.
 * It reads the launcher key from shared preferences and caches a successful subscription check in
 * a per-item .access.json marker. targets() builds an array of id/model/title objects, either from
 * a bundled raw skins table or from an accessories inventory fetched over the network.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import com.norvavex.bronline.neizzir.activities.main.util.CustomResourceStore
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object CustomAccess {
    suspend fun check(context: Context, repository: CustomCatalogRepository, item: RemoteCustomItem) {
        // Only models and accessories are gated, so items from every other path pass straight
        // through.
        if (item.remotePath !in setOf("models", "accessories")) return
        val marker = File(repository.folder(item), ".access.json")
        val key = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("key", "").orEmpty()
        // The marker stores the lowercase hex SHA-256 of the key rather than the key itself, so
        // changing the key makes older markers stop matching.
        val sha = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        val installed = repository.localCatalog(item.remotePath).any { it.item.id == item.id && it.downloaded }
        // An installed item whose marker matches the current key was already verified.
        if (installed && marker.isFile && runCatching { JSONObject(marker.readText()).optString("keyHash") == sha }.getOrDefault(false)) return
        // Models need a key even when no channel is named, while accessories need one only once a
        // channel_id is found.
        if (item.remotePath == "models" && key.isBlank()) error("Активируйте ключ лаунчера")
        // A missing info file or a blank channel_id means no subscription is required.
        val infoPath = item.infoPath ?: return
        val info = JSONObject(repository.media(item, infoPath).readText())
        val channel = info.optString("channel_id")
        if (channel.isBlank()) return
        if (key.isBlank()) error("Активируйте ключ лаунчера для проверки подписки")
        val body = JSONObject().put("key_value", key).put("channel_id", channel).toString()
        // The validator accepts any body that parses as a JSON object, and any non-Success result
        // or null value becomes an error.
        val response = (
            NetworkRuntime.router.postBytes(
                EndpointGroup.KOLSON,
                "/api/subscription/check",
                bodyFactory = { body.toRequestBody("application/json; charset=utf-8".toMediaType()) },
                readOnly = true,
            ) { bytes -> runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.isSuccess } as? NetworkResult.Success
            )?.value ?: error("Не удалось проверить подписку. Повторите при доступной сети")
        val json = JSONObject(response.toString(Charsets.UTF_8))
        // Both ok and is_subscribed must be true for access to be granted.
        if (!json.optBoolean("ok") || !json.optBoolean("is_subscribed")) error("Нужна подписка на канал автора: ${info.optString("telegram_link")}")
        // The marker is written only after a passing check, so later calls for the installed item
        // return early.
        CustomResourceStore.write(marker, JSONObject().put("keyHash", sha))
    }

    /**
     * Any category other than skins or accessories yields an empty array.
     */
    suspend fun targets(context: Context, category: String): JSONArray {
        val out = JSONArray()
        if (category == "skins") {
            val resId = context.resources.getIdentifier("skins", "raw", context.packageName)
            // This resolves to the standard library check, which throws IllegalStateException when
            // the raw resource is absent.
            check(resId != 0) { "Нет справочника скинов" }
            context.resources.openRawResource(resId).bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val parts = line.split(',', limit = 2)
                    // Lines whose first field is not an integer are skipped. The model is the
                    // second field up to its first space, so "12, bmx x" gives the title "12 ·
                    // bmx".
                    if (parts.size == 2 && parts[0].trim().toIntOrNull() != null) {
                        val id = parts[0].trim()
                        val model = parts[1].trim().substringBefore(' ')
                        out.put(JSONObject().put("id", id).put("model", model).put("title", "$id · $model"))
                    }
                }
            }
        } else if (category == "accessories") {
            // The response counts as valid only if it parses into a non-empty inventory.
            val response = (
                NetworkRuntime.router.getBytes(
                    EndpointGroup.KOLSON,
                    "/api/fetch_file/accessories/inventory.json",
                    cachePolicy = CachePolicy.LastKnownGood("accessories-inventory"),
                ) { bytes -> runCatching { AccessoriesInventory.parse(bytes.toString(Charsets.UTF_8)).isNotEmpty() }.getOrDefault(false) } as? NetworkResult.Success
                )?.value ?: error("Справочник аксессуаров недоступен")
            // The body is parsed again here, and the title joins the id, name, modelId and
            // accessoryPrice.
            AccessoriesInventory.parse(response.toString(Charsets.UTF_8)).forEach {
                out.put(JSONObject().put("id", it.id.toString()).put("model", it.model).put("title", "${it.id} · ${it.name} · ${it.modelId} · ${it.accessoryPrice}"))
            }
        }
        return out
    }
}
