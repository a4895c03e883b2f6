/*
 * Keeps app files in sync with bundled raw resources and with source files, and adds small UI and
 * folder-size helpers. A copy is skipped when the destination already matches the source, judged
 * by length and by a SHA-256 digest that computeSha256 reads over the whole stream.
 * copyCommonBpcAndDataFiles creates the data and audio/samples folders and then runs
 * copyRawIfChanged for a fixed set of resources. fixAspectRatioIfNeeded rewrites one settings
 * line, saving a backup first and writing through a temporary file.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.widget.Button
import com.norvavex.bronline.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Overwrites destination with the bytes of source in 4096-byte chunks and creates any missing
 * parent folders; if source is missing, destination is left untouched.
 */
fun copyFile(source: File, destination: File) {
    if (!source.exists()) return

    FileInputStream(source).use { input ->
        destination.parentFile?.mkdirs()
        FileOutputStream(destination, false).use { output ->
            input.copyTo(output, 4096)
        }
    }
}

fun copyOriginalFile(source: File, destination: File) {
    if (!source.exists()) return

    // A missing destination or a length mismatch settles the copy without reading either file, so
    // 10 bytes against 12 copies at once; only files of equal length are hashed and compared.
    val needCopy = if (!destination.isFile || source.length() != destination.length()) {
        true
    } else {
        val sourceHash = FileInputStream(source).use(::computeSha256)
        val destinationHash = FileInputStream(destination).use(::computeSha256)
        !sourceHash.contentEquals(destinationHash)
    }
    if (!needCopy) return

    CustomResourceStore.copy(source, destination)
}

/**
 * Adds up file lengths through all subfolders; null, missing or non-directory input gives 0, and a
 * folder whose listing comes back null adds nothing.
 */
fun getFolderSize(dir: File?): Long {
    var size = 0L
    if (dir == null || !dir.isDirectory) return size
    dir.listFiles()?.forEach { file ->
        size += if (file.isDirectory) getFolderSize(file) else file.length()
    }
    return size
}

fun Button.setTouchAnimation() {
    // Fades the button to half opacity on press and back to full on release or cancel, each over
    // 150 ms.
    setOnTouchListener { _, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                animate().alpha(0.5f).setDuration(150).start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                animate().alpha(1.0f).setDuration(150).start()
            }
        }
        // Returning false leaves the event unconsumed, so the button's normal click handling still
        // runs.
        false
    }
}

/**
 * The result is truncated, not rounded: 3 dp at density 2.75 gives 8.25, so 8 px.
 */
fun Int.dpToPx(context: Context): Int {
    val density = context.resources.displayMetrics.density
    return (this * density).toInt()
}

/**
 * All output goes under the app's external files folder, and each folder is created before any
 * file inside it is written.
 */
fun copyCommonBpcAndDataFiles(context: Context) {
    val commonFileName = "common.bpc"
    val commonOut = File(context.getExternalFilesDir(null), commonFileName)
    copyRawIfChanged(context, R.raw.common, commonOut, commonFileName)

    // Создаём папку data
    val dataDir = File(context.getExternalFilesDir(null), "data").apply {
        if (!exists()) {
            val ok = mkdirs()
            if (!ok) Log.w("CopyFile", "Не удалось создать папку data: $absolutePath")
        }
    }

    val configOut = File(dataDir, "config.dat")
    val texdbOut  = File(dataDir, "texdb.dat")
    copyRawIfChanged(context, R.raw.config, configOut, "config.dat")
    copyRawIfChanged(context, R.raw.texdb,  texdbOut,  "texdb.dat")
    copyRawIfChanged(context, R.raw.weather, File(dataDir, "weather.json"), "weather.json")

    // Копируем GENERIC.bpc
    val audioSamplesDir = File(context.getExternalFilesDir(null), "audio/samples").apply {
        if (!exists()) {
            val ok = mkdirs()
            if (!ok) Log.w("CopyFile", "Не удалось создать папку audio/samples: $absolutePath")
        }
    }
    val genericOut = File(audioSamplesDir, "GENERIC.bpc")
    copyRawIfChanged(context, R.raw.generic, genericOut, "GENERIC.bpc")
}

/**
 * Универсальная копия из ресурса только если:
 *  — файл отсутствует
 *  — или хеш отличается
 */
private fun copyRawIfChanged(context: Context, rawResId: Int, destFile: File, friendlyName: String) {
    // A missing file is always copied; an existing file is copied only if its SHA-256 differs from
    // the resource's, and any error while hashing also leads to a copy.
    var needCopy = !destFile.exists()
    if (destFile.exists()) {
        try {
            val rawHash = context.resources.openRawResource(rawResId).use(::computeSha256)
            val dstHash = destFile.inputStream().use(::computeSha256)
            needCopy = !rawHash.contentEquals(dstHash)
            if (!needCopy) {
                Log.d("CopyFile", "$friendlyName уже актуален, копирование не требуется")
                return
            } else {
                Log.d("CopyFile", "Хеш $friendlyName отличается, файл будет обновлён")
            }
        } catch (e: Exception) {
            Log.e("CopyFile", "Ошибка при сравнении хешей для $friendlyName — перезаписываем", e)
            needCopy = true
        }
    } else {
        Log.d("CopyFile", "$friendlyName не найден, будет создан")
    }

    if (needCopy) {
        try {
            // The resource is opened again because the hashing pass above has used up its stream;
            // the output file is truncated, not appended.
            context.resources.openRawResource(rawResId).use { input ->
                FileOutputStream(destFile, false).use { out ->
                    input.copyTo(out)
                }
            }
            Log.d("CopyFile", "Файл $friendlyName успешно скопирован: ${destFile.absolutePath}")
        } catch (e: IOException) {
            Log.e("CopyFile", "Ошибка при копировании файла $friendlyName", e)
        }
    }
}

/**
 * Reads to the end in 8192-byte blocks and feeds only the n bytes actually read into the digest,
 * so the result is the 32-byte SHA-256 of the whole stream; closing the stream is left to the
 * caller.
 */
private fun computeSha256(input: InputStream): ByteArray {
    val md = MessageDigest.getInstance("SHA-256")
    val buf = ByteArray(8192)
    while (true) {
        val n = input.read(buf)
        if (n == -1) break
        md.update(buf, 0, n)
    }
    return md.digest()
}

/**
 * Returns true only when the file in the internal files folder has an fAspectRatio line whose
 * value is the literal text $ratio and the rewrite completes; a missing file or no such line
 * returns false and writes nothing.
 */
fun fixAspectRatioIfNeeded(context: Context, fileName: String = "settings.ini"): Boolean {
    val dir = context.filesDir
    val file = File(dir, fileName)
    if (!file.exists()) return false

    return try {
        val lines = file.readLines()
        var changed = false
        val newLines = lines.map { line ->
            val trimmed = line.trimStart()
            if (trimmed.startsWith("fAspectRatio=")) {
                val parts = trimmed.split("=", limit = 2)
                if (parts.size == 2 && parts[1].trim() == "\$ratio") {
                    changed = true
                    // Leading whitespace is kept: "  fAspectRatio= $ratio" has a two-space indent
                    // and becomes "  fAspectRatio=1".
                    val indent = line.substring(0, line.indexOf(trimmed))
                    "${indent}fAspectRatio=1"
                } else {
                    line
                }
            } else {
                line
            }
        }
        if (!changed) return false

        // The unchanged original is saved as .bak before anything is written.
        val backup = File(dir, "$fileName.bak")
        file.copyTo(backup, overwrite = true)

        val tmp = File(dir, "$fileName.tmp")
        val sep = System.lineSeparator()
        tmp.writeText(newLines.joinToString(sep))

        // If the temp file cannot be renamed over the original, the new content is written
        // straight into it and the temp file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(newLines.joinToString(sep))
            tmp.delete()
        }
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}
