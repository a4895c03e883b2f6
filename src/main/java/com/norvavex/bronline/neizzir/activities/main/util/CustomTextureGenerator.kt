/*
 * Produces recolored copies of stock textures, either for category "map" or, for any other
 * category value, for foliage. Each file is written under directory/output, and the result maps
 * target keys to those files in processing order. For each target, the stock bytes are converted
 * to PNG, tinted, and converted back using the stock bytes as a template. Two header ints are then
 * patched before the file is written, and progress is reported after each file.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import com.norvavex.bronline.neizzir.converter.BtxPngConverter
import com.norvavex.bronline.neizzir.fragments.custom.util.PngTintUtil
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object CustomTextureGenerator {
    suspend fun generate(
        context: Context,
        category: String,
        color: Int,
        transparent: Boolean,
        directory: File,
        progress: suspend (current: Int, total: Int) -> Unit,
    ): Map<String, File> {
        // check(mkdirs()) fails when originals already exists, so each call needs a directory that
        // does not yet contain it.
        val originals = directory.resolve("originals").apply { check(mkdirs()) }
        val outputs = linkedMapOf<String, File>()
        // The source is closed only after every target has been processed or an exception escapes.
        CustomStockSource(context, originals).use { source ->
            val targets = if (category == "map") {
                source.textures().filter { CustomTextureTargets.isMap(it.entry) }
            } else {
                CustomTextureTargets.foliage(context, source)
            }
            // An empty target list aborts with IllegalStateException before any output is written.
            check(targets.isNotEmpty()) {
                "В штатном кэше не найдены текстуры ${
                    if (category == "map") "карты" else "листвы"
                }"
            }
            targets.forEachIndexed { index, target ->
                val stock = source.texture(target.key).readBytes()
                val png = BtxPngConverter.stockBtxToPng(stock)
                val tinted = if (category == "map") {
                    PngTintUtil.tintPng(png, color)
                } else {
                    PngTintUtil.recolorFoliage(png, color, if (transparent) 0f else 1f)
                }
                val output = CustomResourceStore.child(directory, "output/${target.key}")
                check(output.parentFile!!.isDirectory || output.parentFile!!.mkdirs())
                val btx = BtxPngConverter.pngToBtx(tinted, stock)
                val buffer = ByteBuffer.wrap(btx).order(ByteOrder.LITTLE_ENDIAN)
                // Set flag bit 0x10 for transparent output; clear offset 44 when the stock texture has it zeroed.
                if (transparent) buffer.putInt(0, buffer.getInt(0) or 0x10)
                // Both header ints are read little-endian; the output's offset 44 is zeroed only
                // when the stock's value there is zero, and otherwise it is left as pngToBtx
                // produced it.
                if (ByteBuffer.wrap(stock).order(ByteOrder.LITTLE_ENDIAN).getInt(44) == 0) {
                    buffer.putInt(44, 0)
                }
                output.writeBytes(btx)
                outputs[target.key] = output
                // The count is 1-based, so the third of ten targets reports (3, 10).
                progress(index + 1, targets.size)
            }
        }
        return outputs
    }
}
