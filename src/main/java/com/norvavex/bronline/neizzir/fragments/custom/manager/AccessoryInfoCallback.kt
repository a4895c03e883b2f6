/*
 * Handles the result of reading a pack's info: on success it asks the server whether the user is
 * subscribed to the pack's channel, then opens the download picker or the subscribe dialog, or
 * shows an error toast. The request runs on the application scope, and the later UI branch goes
 * through manager.runOnMain. A failed info read, a non-success network result or an unparsable
 * reply each end in a toast only.
 */
package com.norvavex.bronline.neizzir.fragments.custom.manager

import com.norvavex.bronline.neizzir.fragments.custom.util.AccessoryInfo
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.launch
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Implementing the function type lets an instance be passed directly wherever a
 * Result<AccessoryInfo> callback is expected; packId goes on to the dialogs, while keyValue goes
 * only into the request body.
 */
internal class AccessoryInfoCallback(
    private val manager: AccessoriesManager,
    private val packId: String,
    private val keyValue: String,
) : (Result<AccessoryInfo>) -> Unit {
    override fun invoke(result: Result<AccessoryInfo>) {
        // The JSON body is serialized once, before the coroutine starts, so bodyFactory only wraps
        // the same string whenever the router calls it.
        result
            .onSuccess { info ->
                val body = JSONObject()
                    .put("key_value", keyValue)
                    .put("channel_id", info.channelId)
                    .toString()

                NetworkRuntime.applicationScope.launch {
                    val response = NetworkRuntime.router.postBytes(
                        group = EndpointGroup.KOLSON,
                        path = "/api/subscription/check",
                        bodyFactory = { body.toRequestBody(manager.jsonMediaType) },
                        readOnly = true,
                        // A response counts as valid only if it parses as a JSON object
                        validator = { bytes -> runCatching { JSONObject(String(bytes)) }.isSuccess },
                    )

                    // The reply is parsed again here because the validator returns only a Boolean;
                    // a non-Success result or bad bytes both give null.
                    val json = (response as? NetworkResult.Success)?.value
                        ?.let { bytes -> runCatching { JSONObject(String(bytes)) }.getOrNull() }

                    if (json == null) {
                        manager.toast("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c")
                        return@launch
                    }

                    // Missing fields default to false, and a blank or whitespace-only message
                    // becomes null so that the fallback text is used.
                    val ok = json.optBoolean("ok", false)
                    val isSubscribed = json.optBoolean("is_subscribed", false)
                    val message = json.optString("message", "").trim().ifEmpty { null }

                    manager.runOnMain {
                        // ok is checked first, so ok=false with is_subscribed=true still shows the
                        // error toast; {"ok":true,"is_subscribed":false} opens the subscribe
                        // dialog with info.telegramLink.
                        when {
                            !ok -> manager.toast("\u0421\u0435\u0440\u0432\u0435\u0440: ${message ?: "\u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438"}")
                            isSubscribed -> manager.showTargetPickerAndDownload(packId)
                            else -> manager.showSubscribeDialog(packId, info.telegramLink)
                        }
                    }
                }
            }
            .onFailure { error ->
                manager.toast("\u041e\u0448\u0438\u0431\u043a\u0430 info.json: ${error.message ?: "\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0444\u0430\u0439\u043b"}")
            }
    }
}
