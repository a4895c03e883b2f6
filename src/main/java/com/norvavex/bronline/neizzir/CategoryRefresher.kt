/*
 * Refreshes its category with the last request recorded for it, or 0.
 */
package com.norvavex.bronline.neizzir

internal class CategoryRefresher(
    private val category: String
) : () -> Unit {
    override fun invoke() {
        KolsonCustomBridge.refresh(category, KolsonCustomBridge.requests[category] ?: 0L)
    }
}
