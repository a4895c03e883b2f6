/*
 * Defines the one-tap presets offered for particle settings. Each preset pairs columns either with
 * a fixed string or with a factor to multiply by, and the two private helpers build those pairs.
 * ParticlePreset.edits later turns them into concrete values computed from the stock values.
 */
package com.norvavex.bronline.neizzir.fragments.particle

/**
 * Готовые правки, которые применяются одним нажатием.
 */
object ParticlePresets {

    /**
     * Each preset is computed from stock values on its own, so "bigger" followed by "smaller"
     * gives stock×0.5, not stock. For example, a RADIUS of "1.5" with "bigger" gives 3, clamped to
     * the column range, then "3".
     */
    val all = listOf(
        ParticlePreset(
            id = "hide",
            title = "Скрыть эффект",
            description = "Нулевой размер и полная прозрачность: эффект не виден",
            changes = listOf(
                fixed(ParticleColumn.RADIUS, "0"),
                fixed(ParticleColumn.EXPANSION, "0"),
                fixed(ParticleColumn.EXPANSION_ERROR, "0"),
                fixed(ParticleColumn.ALPHA, "0")
            )
        ),
        ParticlePreset(
            id = "bigger",
            title = "Крупнее",
            description = "Размер и рост частиц ×2",
            changes = listOf(
                scale(ParticleColumn.RADIUS, 2.0),
                scale(ParticleColumn.EXPANSION, 2.0)
            )
        ),
        ParticlePreset(
            id = "smaller",
            title = "Мельче",
            description = "Размер и рост частиц ×0.5",
            changes = listOf(
                scale(ParticleColumn.RADIUS, 0.5),
                scale(ParticleColumn.EXPANSION, 0.5)
            )
        ),
        ParticlePreset(
            id = "longer",
            title = "Дольше",
            description = "Время жизни ×2",
            changes = listOf(scale(ParticleColumn.LIFESPAN, 2.0))
        ),
        ParticlePreset(
            id = "shorter",
            title = "Короче",
            description = "Время жизни ×0.5",
            changes = listOf(scale(ParticleColumn.LIFESPAN, 0.5))
        ),
        ParticlePreset(
            id = "faint",
            title = "Прозрачнее",
            description = "Непрозрачность ×0.5",
            changes = listOf(scale(ParticleColumn.ALPHA, 0.5))
        ),
        ParticlePreset(
            id = "near",
            title = "Только вблизи",
            description = "Дальность появления ×0.5: меньше частиц вдали",
            changes = listOf(scale(ParticleColumn.CREATE_RANGE, 0.5))
        )
    )

    /**
     * The factor goes through BigDecimal and HALF_UP rounding. For example, an integer column of
     * "7" ×0.5 gives 3.5, which becomes "4".
     */
    private fun scale(column: ParticleColumn, factor: Double) =
        column to ParticlePreset.Change.Scale(factor)

    /**
     * A fixed value is not clamped. It is kept only if the column's validate accepts it and it
     * differs from stock.
     */
    private fun fixed(column: ParticleColumn, value: String) =
        column to ParticlePreset.Change.Fixed(value)
}
