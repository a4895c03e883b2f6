/*
 * Checks font and sound files before use; neither method returns a value, so a rejection surfaces
 * only as a thrown exception.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import android.graphics.Typeface

import com.norvavex.bronline.neizzir.fragments.custom.sounds.AndroidSoundValidator
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCategory

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.runBlocking

/**
 * Validates font and sound payload files.
 */
object CustomPayloadValidation {
    fun font(file: File) {
        require(file.length() in 12L..8388608L) {
            "Неверный размер шрифта"
        }
        val bytes = file.readBytes()
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val signature = buffer.int
        // sfnt versions: 1.0 (TrueType), 'OTTO' (CFF), 'true'
        require(signature in setOf(65536, 1330926671, 1953658213)) { "Неподдерживаемый формат шрифта" }
        // Masking keeps the 16-bit count unsigned, so a stored value above 32767 does not turn
        // negative.
        val tableCount = buffer.short.toInt() and 0xffff
        require(tableCount in 1..4096) { "Обрезанная таблица шрифта" }
        // Table records start at byte 12 and take 16 bytes each, so three tables need at least 60
        // bytes.
        require(12 + tableCount * 16 <= bytes.size) {
            "Обрезанная таблица шрифта"
        }
        repeat(tableCount) { index ->
            val recordOffset = 12 + index * 16
            val offset = buffer.getInt(recordOffset + 8).toUInt().toLong()
            val length = buffer.getInt(recordOffset + 12).toUInt().toLong()
            // Both values are read unsigned, and comparing the length against size minus offset
            // avoids overflowing their sum.
            require(offset <= bytes.size && length <= bytes.size - offset) { "Повреждённый шрифт" }
        }
        Typeface.createFromFile(file)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun sound(file: File) {
        val probe = ByteArray(4)
        // The require fails if the first read returns fewer than four bytes.
        FileInputStream(file).use { input -> require(input.read(probe) == 4) }
        // Only an exact RIFF header selects wav; any other header is validated as mp3.
        val extension = if (String(probe, Charsets.US_ASCII) == "RIFF") "wav" else "mp3"
        // runBlocking holds the calling thread until validation finishes, and the GUN category is
        // always used.
        runBlocking {
            AndroidSoundValidator.validate(
                file,
                extension,
                SoundCategory.GUN
            )
        }
    }
}
