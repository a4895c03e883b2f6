/*
 * Carries the device identity, the 64-bit support of device and process, the supported ABI lists
 * and a UTC timestamp as one immutable record.
 */
package com.norvavex.bronline.neizzir.activities.main.util

data class DeviceInfoPayloadV2(
    val android_id: String,
    val device_name: String,
    val device_supports_64bit: Boolean,
    val process_is_64bit: Boolean,
    val supported_abis: List<String>,
    val supported_64bit_abis: List<String>,
    val cpu_abi: String?,
    val cpu_abi2: String?,
    val timestamp_utc: String
)
