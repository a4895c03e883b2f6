/*
 * Bundles exported bytes with their relative path and MIME type.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

data class BpcExportPayload(
    val relativePath: String,
    val bytes: ByteArray,
    val mimeType: String
)
