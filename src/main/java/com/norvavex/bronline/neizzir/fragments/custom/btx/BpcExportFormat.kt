package com.norvavex.bronline.neizzir.fragments.custom.btx

/**
 * The export output choice: raw BTX or PNG.
 */
internal enum class BpcExportFormat {
    BTX,
    PNG
}
