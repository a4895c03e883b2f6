package com.norvavex.bronline.neizzir.fragments.custom.manager

/** A template entry inside an archive; the source path defaults to the archive path. */
data class FoliageTemplateCandidate(
    val archivePath: String,
    val entryPath: String,
    val sourcePath: String = archivePath
)
