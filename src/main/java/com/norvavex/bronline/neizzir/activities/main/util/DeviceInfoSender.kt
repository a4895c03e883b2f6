/*
 * Gathers a device snapshot (identity, name, 64-bit capability, ABI lists, timestamp) into a
 * DeviceInfoPayloadV2 and POSTs it as JSON with an X-Api-Key header. send collects the data
 * synchronously. It then serializes the data on a new IO coroutine, picks the target URL from the
 * router's preferred KOLSON endpoint and makes one blocking call through the shared NetworkRuntime
 * client. The probe helpers fall back to placeholders, false or empty lists instead of throwing,
 * so a missing value never stops the collection.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.os.Build
import android.util.Log
import com.norvavex.bronline.neizzir.DeviceIdentity
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object DeviceInfoSender {
    private const val TAG = "DeviceInfoSender"
    /**
     * A getter rather than a stored value, so each request uses whatever NetworkRuntime.apiClient
     * holds at that moment.
     */
    private val client: OkHttpClient get() = NetworkRuntime.apiClient
    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Отправка инфы об устройстве одним POST-запросом: на backupUrl, если
     * предпочтительный эндпоинт — cdnru и backupUrl задан, иначе на primaryUrl.
     */
    fun send(
        context: Context,
        primaryUrl: String,
        apiKey: String,
        backupUrl: String? = null
    ) {
        // Runs on the caller's thread before the coroutine starts, so any getprop subprocess
        // spawned by deviceSupports64Bit blocks the caller.
        val payloadV2 = collectDeviceInfo(context)

        // Запускаем в корутине на IO-диспетчере
        CoroutineScope(Dispatchers.IO).launch {
            val bodyJson = gson.toJson(payloadV2)
            val body = bodyJson.toRequestBody(JSON)

            // If cdnru is the preferred endpoint, use backupUrl when it is set, else use primaryUrl
            val pref = NetworkRuntime.router.preferredEndpoint(EndpointGroup.KOLSON)
            // Example: preferred id "cdnru" with backupUrl "  " gives null from takeIf, so
            // primaryUrl is used; any other id ignores backupUrl entirely.
            val chosenPrimary = if (pref.id == "cdnru") {
                backupUrl?.takeIf { it.isNotBlank() } ?: primaryUrl
            } else {
                primaryUrl
            }

            tryPost(apiKey, body, chosenPrimary)
        }
    }

    private fun collectDeviceInfo(context: Context): DeviceInfoPayloadV2 {
        val androidId = getAndroidId(context)
        val deviceName = getFriendlyDeviceName()
        val processIs64 = isProcess64Bit()
        val deviceSupports64 = deviceSupports64Bit()
        val supportedAbis = getSupportedAbis()
        val supported64 = getSupported64Abis()
        val cpuAbi = Build.CPU_ABI
        val cpuAbi2 = Build.CPU_ABI2
        // Instant.toString yields UTC ISO-8601 text ending in Z.
        val collectedAt = Date().toInstant().toString() // ISO

        return DeviceInfoPayloadV2(
            androidId,
            deviceName,
            deviceSupports64,
            processIs64,
            supportedAbis,
            supported64,
            cpuAbi,
            cpuAbi2,
            collectedAt
        )
    }

    private fun getAndroidId(context: Context): String {
        return try {
            // A null result and any thrown error both map to the same placeholder id.
            DeviceIdentity.current(context) ?: "unknown_android_id"
        } catch (_: Throwable) {
            "unknown_android_id"
        }
    }

    private fun getFriendlyDeviceName(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // Avoids repeating the brand: manufacturer "samsung" with model "SM-G991B" gives "samsung
        // SM-G991B", then "Samsung SM-G991B"; a model that already starts with the manufacturer is
        // kept alone.
        val full = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
        // простой capitalize для первой буквы
        return full.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    private fun isProcess64Bit(): Boolean {
        return try {
            val clazz = Class.forName("android.os.Process")
            val m = clazz.getMethod("is64Bit")
            // Process.is64Bit is looked up reflectively; a null or non-Boolean result, or any
            // lookup failure, yields false.
            m.invoke(null) as? Boolean == true
        } catch (t: Throwable) {
            false
        }
    }

    private fun getSupportedAbis(): List<String> {
        return try {
            Build.SUPPORTED_ABIS?.toList() ?: emptyList()
        } catch (t: Throwable) {
            emptyList()
        }
    }

    private fun getSupported64Abis(): List<String> {
        return try {
            Build.SUPPORTED_64_BIT_ABIS?.toList() ?: emptyList()
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * Checks Build.SUPPORTED_64_BIT_ABIS first, then falls back to getprop checks
     * and finally to the legacy CPU ABI fields.
     */
    private fun deviceSupports64Bit(): Boolean {
        try {
            // 1) Android API preferred
            val sup64 = Build.SUPPORTED_64_BIT_ABIS
            if (!sup64.isNullOrEmpty()) return true
        } catch (t: Throwable) {
            // ignore
        }

        // 2) fallback: getprop ro.product.cpu.abilist64
        val abilist64 = readGetprop("ro.product.cpu.abilist64")
        // Any non-blank output counts; blank or null means the probe gave nothing and the next
        // check runs.
        if (!abilist64.isNullOrBlank()) return true

        // 3) more generic: getprop ro.product.cpu.abilist
        val abilist = readGetprop("ro.product.cpu.abilist")
        // Substring test on the combined list: "arm64-v8a,armeabi-v7a" contains "64" and returns
        // true.
        if (!abilist.isNullOrBlank() && abilist.contains("64")) return true

        // 4) last resort: check CPU ABIs for '64'
        val abi = (Build.CPU_ABI ?: "") + (Build.CPU_ABI2 ?: "")
        return abi.contains("64", ignoreCase = true)
    }

    private fun readGetprop(prop: String): String? {
        return try {
            // Returns only the first line of getprop's output, or null if the stream is empty or
            // the exec or read throws.
            val process = Runtime.getRuntime().exec(arrayOf("getprop", prop))
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                return reader.readLine()
            }
        } catch (e: Exception) {
            Log.w(TAG, "getprop $prop failed: ${e.message}")
            null
        }
    }

    private fun buildRequest(apiKey: String, body: RequestBody, url: String): Request {
        return Request.Builder()
            .url(url.trimEnd('/'))
            .addHeader("X-Api-Key", apiKey)
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()
    }

    /**
     * Blocking execute, so it is only called from the IO coroutine. The pair holds success plus a
     * reason: the HTTP status as text, an "io:" prefix for network errors, or "err:" for others.
     */
    private fun tryPost(apiKey: String, body: RequestBody, url: String): Pair<Boolean, String?> {
        try {
            client.newCall(buildRequest(apiKey, body, url)).execute().use { resp ->
                return if (resp.isSuccessful) Pair(true, null) else Pair(false, resp.code.toString())
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error when POST to $url: ${e.message}")
            return Pair(false, "io:${e.message}")
        } catch (t: Throwable) {
            Log.e(TAG, "Unexpected error when POST to $url", t)
            return Pair(false, "err:${t.message}")
        }
    }
}
