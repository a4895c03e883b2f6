/*
 * Reads named images out of a per-type zip archive in app storage and decodes them to bitmaps,
 * opening the archive once per call.
 */
package com.norvavex.bronline.game.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.norvavex.bronline.game.core.enums.ImageTypePathInCDNEnum
import java.io.File
import java.util.zip.ZipFile

/** The downloaded image archive of [type]: files/cdn/<type>.zip. */
private fun imageZip(context: Context, type: ImageTypePathInCDNEnum) = File(context.filesDir, "cdn/${type.path}.zip")

/** The images [names] of the [type] archive; a name the archive lacks (or can't decode) maps to null. */
fun getBitmapMapFromZip(context: Context, names: List<String>, type: ImageTypePathInCDNEnum): Map<String, Bitmap?> {
    val zip = imageZip(context, type)
    // When there is no archive yet, every name still gets a key, mapped to null.
    if (!zip.isFile) return names.associateWith { null }
    // use closes the archive after all names are read. Reading and decoding happen on the calling
    // thread and block it.
    return ZipFile(zip).use { archive ->
        names.associateWith { name ->
            archive.getEntry(name)?.let { entry -> archive.getInputStream(entry).use(BitmapFactory::decodeStream) }
        }
    }
}
