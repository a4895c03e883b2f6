/*
 * Lets view models resolve string ids through an Android Context without holding one themselves.
 */
package com.norvavex.bronline.game.common.resources

import android.content.Context
import com.norvavex.bronline.game.core.resources.StringResource

/** The view models' strings, read from the app's resources. */
class StringResourceImpl(private val context: Context) : StringResource {
    /**
     * A fixed literal rather than a resource, so it stays the same whatever the device locale.
     */
    override val unknown: String get() = "Неизвестно"
    override fun getString(id: Int): String = context.getString(id)
}
