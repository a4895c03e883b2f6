/*
 * Acts as a (String, File) callback that, only while the category's latest request still equals
 * this one, updates its stored catalog and republishes it.
 */
package com.norvavex.bronline.neizzir

import java.io.File

internal class RefreshCatalogCallback(
    private val category: String,
    private val request: Long
) : (String, File) -> Unit {
    override fun invoke(id: String, file: File) {
        if (KolsonCustomBridge.requests[category] != request) return
        KolsonCustomBridge.catalogs.computeIfPresent(category, EntryIdReplacer(id = id, file = file))
        KolsonCustomBridge.publish(category, request)
    }
}
