package com.norvavex.bronline.neizzir.fragments.particle

/** [unknown]: сколько эффектов образца в канон не вошло и в слой не идёт. */
class ParticleImported(
    val overrides: ParticleOverrides,
    val values: Int,
    val unknown: Int,
    val skipped: Int,
)
