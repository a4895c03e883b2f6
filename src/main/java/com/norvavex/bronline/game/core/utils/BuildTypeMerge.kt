package com.norvavex.bronline.game.core.utils

import com.norvavex.bronline.game.core.DistributionType

/** The name for this build's distribution: the site build shows [name], store builds [nameStore]. */
fun buildTypeMerge(name: String?, nameStore: String?): String? =
    if (DistributionType.fromBuildConfig() == DistributionType.Site) name else nameStore ?: name
