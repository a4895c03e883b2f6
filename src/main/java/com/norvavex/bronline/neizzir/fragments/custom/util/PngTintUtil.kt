package com.norvavex.bronline.neizzir.fragments.custom.util

import com.norvavex.bronline.neizzir.converter.BtxPngConverter

/** Recolours PNG textures: the colour takes each pixel's brightness, the alpha is kept or scaled. */
object PngTintUtil {
    fun tintPng(png: ByteArray, color: Int): ByteArray = recolor(png, color, 1f)

    /** [opacity] 0 makes the foliage fully transparent, 1 keeps its own alpha. */
    fun recolorFoliage(png: ByteArray, color: Int, opacity: Float): ByteArray = recolor(png, color, opacity)

    private fun recolor(png: ByteArray, color: Int, opacity: Float): ByteArray {
        val image = BtxPngConverter.decodePng(png)
        val rgba = image.rgba
        val red = color shr 16 and 255; val green = color shr 8 and 255; val blue = color and 255
        for (o in rgba.indices step 4) {
            val luminance = (299 * (rgba[o].toInt() and 255) + 587 * (rgba[o + 1].toInt() and 255) +
                114 * (rgba[o + 2].toInt() and 255)) / 1000
            rgba[o] = (red * luminance / 255).toByte()
            rgba[o + 1] = (green * luminance / 255).toByte()
            rgba[o + 2] = (blue * luminance / 255).toByte()
            rgba[o + 3] = ((rgba[o + 3].toInt() and 255) * opacity.coerceIn(0f, 1f)).toInt().toByte()
        }
        return BtxPngConverter.encodePng(BtxPngConverter.Image(image.width, image.height, rgba))
    }
}
