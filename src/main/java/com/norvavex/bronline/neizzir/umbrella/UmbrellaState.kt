/*
 * Immutable value holding enabled, busy and restart flags, plus a message and a progress number.
 */
package com.norvavex.bronline.neizzir.umbrella

data class UmbrellaState(
    val enabled: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val progress: Int = -1,
    val restartRequired: Boolean = false
)
