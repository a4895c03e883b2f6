package com.norvavex.bronline.neizzir.fragments.custom.util

/**
 * Данные об удалённом файле кастомизации.
 */
data class RemoteCustomFile(
    val path: String,
    val sha1: String = "",
    val size: Long = -1
)
