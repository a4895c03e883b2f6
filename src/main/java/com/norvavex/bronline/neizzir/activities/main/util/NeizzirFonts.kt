package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.norvavex.bronline.R
import kotlin.jvm.JvmStatic

/**
 * Кэш кастомных шрифтов приложения для использования в Java (и где удобно из Kotlin).
 */
object NeizzirFonts {

    @Volatile
    private var bold: Typeface? = null

    @Volatile
    private var heading: Typeface? = null

    /** Жирный кастомный шрифт (muller_bold), при ошибке — Typeface.DEFAULT_BOLD. */
    @JvmStatic
    fun bold(context: Context): Typeface {
        // Two threads may both load the font, and the later write wins. A failed load caches
        // DEFAULT_BOLD for good, so it is never retried.
        return bold ?: (runCatching {
            ResourcesCompat.getFont(context, R.font.muller_bold)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { bold = it }
    }

    /** Заголовочный шрифт (montserrat_extra_bold), при ошибке — Typeface.DEFAULT_BOLD. */
    @JvmStatic
    fun heading(context: Context): Typeface {
        return heading ?: (runCatching {
            ResourcesCompat.getFont(context, R.font.montserrat_extra_bold)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { heading = it }
    }
}
