/*
 * Holds one award level: an optional description and an optional place number.
 */
package com.norvavex.bronline.game.model.remote.response.christmastree

data class AwardsLevelDto(
    val description: String?,
    val place: Int?
)
