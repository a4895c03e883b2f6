/*
 * Lets view models resolve string ids without an Android context.
 */
package com.norvavex.bronline.game.core.resources

/** Strings for view models, which hold no context. */
interface StringResource {
    val unknown: String
    fun getString(id: Int): String
}
