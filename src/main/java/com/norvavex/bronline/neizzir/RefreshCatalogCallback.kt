package com.norvavex.bronline.neizzir

import java.io.File

private class RefreshCatalogCallback(
    private val category: String,
    private val request: Long
) : (String, File) -> Unit {
    override fun invoke(id: String, file: File) {
        // Results from an older request for this category are dropped; only the latest one is
        // applied.
        if (KolsonCustomBridge.requests[category] != request) return
        KolsonCustomBridge.catalogs.computeIfPresent(category, CatalogUpdate(id = id, dir = file))
        KolsonCustomBridge.publish(category, request)
    }
}
