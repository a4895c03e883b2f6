/*
 * Builds WAV files of a chosen length and passes them to SoundRules.inspect with an extension and
 * a SoundCategory. Each test checks either the duration inspect reports or the message of the
 * exception it throws. refusal turns a thrown exception into its message, and gives null when
 * inspect accepts the file.
 */
package com.norvavex.bronline.neizzir.custom

import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCategory
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundRules
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The rules a local sound import is checked against before it is stored.
@RunWith(RobolectricTestRunner::class)
class SoundRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 16-bit mono PCM WAV of [seconds] at 8 kHz. */
    private fun wav(seconds: Int): File {
        // PCM byte count: 8,000 samples a second times 2 bytes a sample, so 2 seconds give 32,000
        // bytes.
        val pcm = 8_000 * 2 * seconds
        // A 44-byte RIFF header whose RIFF size is 36 plus the data. The fmt chunk gives PCM, 1
        // channel, 8,000 Hz, 16,000 bytes a second, a block align of 2 and 16 bits a sample.
        val data = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm)
        return File(context.cacheDir, "sound$seconds.wav").apply { writeBytes(data.array()) }
    }

    private fun refusal(file: File, extension: String, category: SoundCategory) =
        runCatching { SoundRules.inspect(file, extension, category) }.exceptionOrNull()?.message

    @Test
    fun gunWavWithinTheLimitIsAccepted() {
        assertEquals(2_000L, SoundRules.inspect(wav(2), "wav", SoundCategory.GUN).durationMs)
    }

    @Test
    fun soundsBreakingTheRulesAreRefusedWithTheirReason() {
        assertEquals("Звук слишком длинный. Максимум — 3 сек", refusal(wav(4), "wav", SoundCategory.GUN))
        assertEquals("Поддерживаемые форматы: MP3", refusal(wav(1), "wav", SoundCategory.HIT))
        // 70 seconds is 1,120,000 bytes of PCM plus the header, which is over 1 MiB (1,048,576),
        // so the size message is expected rather than the length one.
        assertEquals("Файл пуст или превышает 1 МиБ", refusal(wav(70), "wav", SoundCategory.GUN))
    }
}
