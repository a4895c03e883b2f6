package com.norvavex.bronline.game.model.remote.response.christmastree

/**
 * The New Year awards: the prize of each tree level, and the prize of each place in the top list.
 * Both lists take the same shape (a description and the level or place it is for).
 */
data class ChristmasTreeAwardsResponse(
    val awardsLevelDto: List<AwardsLevelDto>?,
    val awardsTopDto: List<AwardsLevelDto>?
)
