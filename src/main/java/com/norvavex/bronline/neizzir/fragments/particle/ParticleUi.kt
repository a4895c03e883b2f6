package com.norvavex.bronline.neizzir.fragments.particle

import android.graphics.Color
import kotlin.math.max
import kotlin.ranges.coerceAtMost

object ParticleUi {

    /**
     * Поднимает тёмный цвет так, чтобы самый сильный канал был не меньше 110;
     * соотношение каналов сохраняется, чёрный становится серым.
     */
    fun visible(color: Int): Int {
        val strongest = max(Color.red(color), max(Color.green(color), Color.blue(color)))
        if (strongest >= 110) return color
        // Black has no channel to scale by, so it gets a fixed grey.
        if (strongest == 0) return Color.rgb(110, 110, 110)
        // For example (20, 40, 55): scale 2, giving (40, 80, 110).
        val scale = 110f / strongest
        return Color.rgb(
            (Color.red(color) * scale).toInt().coerceAtMost(255),
            (Color.green(color) * scale).toInt().coerceAtMost(255),
            (Color.blue(color) * scale).toInt().coerceAtMost(255)
        )
    }
}
