/*
 * Validates a chosen sound file for a category. SoundRules.inspect runs first, and WAV files are
 * accepted on its result alone. Other files are also decoded with MediaExtractor and MediaCodec,
 * and the decoded bytes are counted. A file is rejected if it has more than one track, is not MPEG
 * audio, decodes to a different sample rate or channel count than inspect reported, or exceeds the
 * category's duration limit. A 10-second wall-clock deadline and coroutine cancellation are
 * checked on every decode pass, and the codec and extractor are released in finally.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object AndroidSoundValidator {
    suspend fun validate(file: File, extension: String, category: SoundCategory): SoundInfo {
        val coroutine = coroutineContext
        val deadline = SystemClock.elapsedRealtime() + 10_000L
        // The same lambda is passed to inspect, so both phases share one deadline. ensureActive
        // throws CancellationException, and check throws IllegalStateException once the deadline
        // passes.
        val deadlineCheck = { coroutine.ensureActive(); check(SystemClock.elapsedRealtime() < deadline) { "Проверка заняла слишком долго. Выберите другой файл" } }
        val info = SoundRules.inspect(file, extension, category, deadlineCheck)
        if (extension == "wav") return info
        val extractor = MediaExtractor(); var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath); require(extractor.trackCount == 1) { "Файл должен содержать только один аудиотрек" }
            val format = extractor.getTrackFormat(0); require(format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_MPEG) { "Файл не является MP3" }
            extractor.selectTrack(0); codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG); codec.configure(format, null, null, 0); codec.start()
            // pcmBytes assumes 16-bit samples until the decoder reports its output format.
            var inputDone = false; var outputDone = false; var decodedBytes = 0L; var pcmBytes = 2; val info_ = MediaCodec.BufferInfo()
            while (!outputDone) {
                deadlineCheck()
                // Waits up to 10 ms for a buffer. A negative index means none is free, so input is
                // retried on the next pass.
                if (!inputDone) codec.dequeueInputBuffer(10_000L).takeIf { it >= 0 }?.let { index ->
                    val buffer = requireNotNull(codec.getInputBuffer(index)); buffer.clear(); val size = extractor.readSampleData(buffer, 0)
                    // A negative size means the extractor has no more samples. An empty
                    // end-of-stream buffer is queued so the decoder eventually flags its last
                    // output.
                    if (size < 0) { codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true } else { codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0); extractor.advance() }
                }
                // Other negative codes, such as try-again, are skipped. For the limit, 44100 Hz
                // stereo 16-bit audio with limitMs 5000 allows 44100*2*2*5000/1000 = 882000 bytes.
                val out = codec.dequeueOutputBuffer(info_, 10_000L); if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val output = codec.outputFormat; require(output.getInteger(MediaFormat.KEY_SAMPLE_RATE) == info.sampleRate && output.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == info.channels) { "Некорректные параметры декодированного звука" }
                    // If the encoding key is absent, the output is treated as 16-bit.
                    pcmBytes = if (output.containsKey(MediaFormat.KEY_PCM_ENCODING)) when (output.getInteger(MediaFormat.KEY_PCM_ENCODING)) {AudioFormat.ENCODING_PCM_16BIT -> 2; AudioFormat.ENCODING_PCM_FLOAT -> 4; else -> error("Неподдерживаемые параметры декодирования")} else 2
                // Decoded PCM size may not exceed what the category's duration limit allows
                } else if (out >= 0) try { decodedBytes += info_.size; require(decodedBytes <= info.sampleRate.toLong() * info.channels * pcmBytes * category.limitMs / 1000) { "Звук слишком длинный. Максимум — ${category.limitMs / 1000} сек" }; outputDone = (info_.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 } finally { codec.releaseOutputBuffer(out, false) }
            }
            // A stream that reaches end-of-stream without producing any decoded bytes is rejected.
            require(decodedBytes > 0) { "Не удалось декодировать звук" }; deadlineCheck(); return info
        } finally { codec?.let { runCatching { it.stop() }; it.release() }; extractor.release() }
    }
}
