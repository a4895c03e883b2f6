/*
 * Validates an uploaded WAV or MP3 sound against size, format and duration limits, returning a
 * SoundInfo with the extension, duration in milliseconds, sample rate and channel count. inspect
 * checks the extension and file length, reads the whole file into memory through copyBounded, then
 * hands the bytes to a WAV chunk walker or an MP3 frame walker. Both walkers call checkParameters
 * and checkDuration, and call the check callback on every loop pass. Every broken rule throws
 * IllegalArgumentException from require, carrying a message meant for the user.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object SoundRules {
    const val MAX_BYTES = 1_048_576
    const val CHECK_TIMEOUT_MS = 10_000L

    /**
     * Copies in 8 KiB reads and returns the byte count; an empty stream fails, and so does one
     * longer than MAX_BYTES.
     */
    fun copyBounded(input: InputStream, output: OutputStream, check: () -> Unit = {}): Long {
        val buffer = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            check()
            val read = input.read(buffer)
            if (read < 0) break

            total += read
            // Checked before writing, so no more than MAX_BYTES ever reach the output.
            require(total <= MAX_BYTES) { "Файл слишком большой. Максимум — 1 МиБ" }

            output.write(buffer, 0, read)
        }
        require(total > 0) { "Файл пуст" }
        return total
    }

    fun inspect(file: File, extension: String, category: SoundCategory, check: () -> Unit = {}): SoundInfo {
        require(extension in category.formats) {
            "Поддерживаемые форматы: ${category.formats.joinToString { it.uppercase() }}"
        }
        // The length is checked again as bytes are read, so the memory buffer stays within
        // MAX_BYTES even if the file's real content differs from this length.
        require(file.length() in 1..MAX_BYTES.toLong()) { "Файл пуст или превышает 1 МиБ" }

        val bytes = file.inputStream().use { input ->
            ByteArrayOutputStream().also { copyBounded(input, it, check) }.toByteArray()
        }
        return if (extension == "wav") inspectWav(bytes, category, check) else inspectMp3(bytes, category, check)
    }

    fun checkParameters(rate: Int, channels: Int) {
        require(rate in 8_000..48_000 && channels in 1..2) {
            "Поддерживаются моно/стерео и частота 8–48 кГц"
        }
    }

    fun checkDuration(samples: Long, rate: Int, category: SoundCategory): Long {
        require(samples > 0 && rate > 0) { "В файле нет звука" }
        // Compares by multiplying instead of dividing: at 44,100 Hz with a 5,000 ms limit, at most
        // 220,500 samples pass, and 44,101 samples give (44,101,000 + 44,099) / 44,100 = 1,001 ms.
        require(samples * 1_000 <= category.limitMs * rate) {
            "Звук слишком длинный. Максимум — ${category.limitMs / 1_000} сек"
        }
        // Duration in milliseconds, rounded up
        return (samples * 1_000 + rate - 1) / rate
    }

    private fun wavTag(data: ByteArray, at: Int) = String(data, at, 4, Charsets.US_ASCII)
    private fun wavU32(b: ByteBuffer, at: Int) = b.getInt(at).toLong() and 0xFFFF_FFFFL
    private fun wavU16(b: ByteBuffer, at: Int) = b.getShort(at).toInt() and 0xFFFF

    private fun inspectWav(data: ByteArray, category: SoundCategory, check: () -> Unit): SoundInfo {
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size field at offset 4 must equal the file length minus 8 exactly, so trailing
        // or missing bytes fail.
        require(
            data.size >= 44 && wavTag(data, 0) == "RIFF" && wavTag(data, 8) == "WAVE" &&
                wavU32(b, 4) + 8 == data.size.toLong()
        ) { "Повреждённый WAV-файл" }

        var rate = 0
        var channels = 0
        var pcmBytes = -1L
        var cursor = 12
        while (cursor < data.size) {
            check()
            require(cursor + 8 <= data.size) { "Повреждённый WAV-файл" }
            val size = wavU32(b, cursor + 4)
            val end = cursor.toLong() + 8 + size
            // An odd-sized chunk is followed by one pad byte, which must also lie inside the data.
            require(end <= data.size && end + (size and 1) <= data.size) { "Неполный WAV-файл" }
            when (wavTag(data, cursor)) {
                "fmt " -> {
                    // Checking rate == 0 allows only one fmt chunk; offset +8 holds the audio
                    // format (1 means PCM) and +22 holds bits per sample.
                    require(
                        rate == 0 && size >= 16 && wavU16(b, cursor + 8) == 1 &&
                            wavU16(b, cursor + 22) == 16
                    ) { "Нужен WAV PCM 16-bit" }
                    channels = wavU16(b, cursor + 10)
                    rate = b.getInt(cursor + 12)
                    checkParameters(rate, channels)
                    // Block align and byte rate must agree with the format: stereo at 44,100 Hz
                    // needs 4 and 176,400.
                    require(
                        wavU16(b, cursor + 20) == channels * 2 &&
                            wavU32(b, cursor + 16) == rate.toLong() * channels * 2
                    ) { "Некорректные параметры WAV" }
                }
                "data" -> {
                    require(pcmBytes == -1L) { "WAV содержит несколько блоков звука" }
                    pcmBytes = size
                }
            }
            // Chunks are padded to an even size
            cursor = (end + (size and 1)).toInt()
        }

        // Repeated here so that a file with no fmt chunk, where rate is still 0, fails.
        checkParameters(rate, channels)
        require(pcmBytes > 0 && pcmBytes % (channels * 2) == 0L) { "Повреждённые данные WAV" }
        return SoundInfo("wav", checkDuration(pcmBytes / (channels * 2), rate, category), rate, channels)
    }

    private fun mp3Byte(data: ByteArray, at: Int) = data[at].toInt() and 0xFF

    private fun inspectMp3(data: ByteArray, category: SoundCategory, check: () -> Unit): SoundInfo {
        var pos = 0
        var end = data.size
        // ID3v2 size bytes are syncsafe, so each must be below 0x80.
        if (end >= 10 && String(data, 0, 3, Charsets.US_ASCII) == "ID3") {
            require(
                mp3Byte(data, 3) in 2..4 && (6..9).all { mp3Byte(data, it) < 0x80 }
            ) { "Некорректный заголовок MP3" }
            // ID3v2 tag size is stored as a 28-bit syncsafe integer
            val size = (mp3Byte(data, 6) shl 21) or (mp3Byte(data, 7) shl 14) or
                (mp3Byte(data, 8) shl 7) or mp3Byte(data, 9)
            // Skips the 10-byte header and the tag body, plus a 10-byte footer when a version 4
            // tag sets flag 0x10.
            pos = 10 + size + if (mp3Byte(data, 3) == 4 && mp3Byte(data, 5) and 0x10 != 0) 10 else 0
        }
        // A trailing 128-byte ID3v1 tag is excluded from frame parsing.
        if (end >= 128 && String(data, end - 128, 3, Charsets.US_ASCII) == "TAG") end -= 128

        // Indexed by the 2-bit MPEG version field: 3 (MPEG-1) divides the base rate by 1, 2
        // (MPEG-2) by 2, 0 (MPEG-2.5) by 4, and 1 is reserved.
        val versions = intArrayOf(4, -1, 2, 1)
        val rates = arrayOf(
            intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        )
        val frequencies = intArrayOf(44_100, 48_000, 32_000)
        var rate = 0
        var channels = 0
        var samples = 0L

        while (pos < end) {
            check()
            require(
                pos + 4 <= end && mp3Byte(data, pos) == 0xFF && mp3Byte(data, pos + 1) and 0xE0 == 0xE0
            ) { "Повреждённый MP3-файл" }

            val version = (mp3Byte(data, pos + 1) shr 3) and 3
            val layer = (mp3Byte(data, pos + 1) shr 1) and 3
            val rateIndex = mp3Byte(data, pos + 2) shr 4
            val sampleIndex = (mp3Byte(data, pos + 2) shr 2) and 3
            // Layer field 1 means Layer III; bitrate indexes 0 and 15 and sample-rate index 3 are
            // refused.
            require(
                version != 1 && layer == 1 && rateIndex in 1..14 && sampleIndex < 3
            ) { "Нужен стандартный MP3 (MPEG Layer III)" }

            val frameRate = frequencies[sampleIndex] / versions[version]
            // Channel mode 3 means mono.
            val frameChannels = if (mp3Byte(data, pos + 3) shr 6 == 3) 1 else 2
            val frameBitrate = rates[if (version == 3) 0 else 1][rateIndex]
            checkParameters(frameRate, frameChannels)
            require(rate == 0 || rate == frameRate && channels == frameChannels) {
                "Параметры MP3 меняются внутри файла"
            }
            rate = frameRate
            channels = frameChannels

            // An MPEG-1 frame at 128 kbps and 44,100 Hz is 144,000 * 128 / 44,100 = 417 bytes,
            // plus 1 when the padding bit is set.
            val frameLength = (if (version == 3) 144_000 else 72_000) * frameBitrate / frameRate +
                ((mp3Byte(data, pos + 2) shr 1) and 1)
            require(frameLength >= 4 && pos.toLong() + frameLength <= end) { "Неполный MP3-файл" }
            samples += if (version == 3) 1_152 else 576
            // Checking after each frame stops a long file as soon as it passes the limit.
            checkDuration(samples, frameRate, category)
            pos += frameLength
        }

        // The frame check keeps pos from passing end, so this fails mainly when an ID3v2 tag
        // claims to extend beyond the data.
        require(pos == end) { "Повреждённый MP3-файл" }
        return SoundInfo("mp3", checkDuration(samples, rate, category), rate, channels)
    }
}
