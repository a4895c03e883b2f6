/*
 * Value type describing one build's versions, library, size, sha256 and images.
 */
package com.norvavex.bronline.neizzir.umbrella

data class UmbrellaBuild(
    val launcherVersion: String,
    val gameVersion: String,
    val library: String,
    val size: Long,
    val sha256: String,
    val images: List<String>,
)
