/*
 * Names two GPU texture compression formats, ASTC and ETC2, as enum constants.
 */
package com.norvavex.bronline.neizzir.activities.main.util

enum class TextureProfile {
    ASTC,
    ETC2
}
