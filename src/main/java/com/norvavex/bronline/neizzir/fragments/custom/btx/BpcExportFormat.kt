/*
 * The two formats, BTX or PNG, a texture export can produce.
 */
package com.norvavex.bronline.neizzir.fragments.custom.btx

enum class BpcExportFormat {
    BTX,
    PNG
}
