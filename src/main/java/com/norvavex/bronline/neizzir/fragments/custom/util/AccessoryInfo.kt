/*
 * Holds accessory channel metadata parsed from a JSON object in which only channel_id is
 * mandatory.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import org.json.JSONObject

data class AccessoryInfo(
    val channelId: String,
    val telegramLink: String?,
    val description: String?,
) {
    companion object {
        fun parseRequired(json: String): AccessoryInfo {
            val root = JSONObject(json)
            val channelId = root.optString("channel_id", "").trim()
            // A blank or whitespace-only channel_id is rejected as well, because it is trimmed
            // first.
            if (channelId.isEmpty()) {
                throw IllegalArgumentException("channel_id is required")
            }

            // Blank optional fields become null rather than empty strings.
            val telegramLink = root.optString("telegram_link", "").trim().ifEmpty { null }
            val description = root.optString("description", "").trim().ifEmpty { null }
            return AccessoryInfo(
                channelId = channelId,
                telegramLink = telegramLink,
                description = description
            )
        }
    }
}
