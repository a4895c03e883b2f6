/*
 * Fetches a text listing for one folder through the router's KOLSON group, with a last-known-good
 * cache keyed by that folder. It pulls sound file names out of the text, builds a URL for each on
 * the same endpoint and hands the list to SoundPlayer. Name matching, toasts and playback all run
 * on the Main dispatcher.
 */
package com.norvavex.bronline.neizzir.fragments.sborks

import android.widget.Toast
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.sborks.media.SoundPlayer
import com.norvavex.bronline.neizzir.fragments.sborks.ui.viaStub
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * relativeFolder is the request path, the cache key suffix and, with trailing slashes trimmed, the
 * prefix of every file URL. The fragment is only used for a context when showing toasts.
 */
class FaqFolderSoundLoader(
    private val relativeFolder: String,
    private val fragment: NeizzirSborksFragment
) {
    /**
     * Загружает список файлов звуков для папки,
     * формирует URL-ы через роутер (Kolson) и начинает воспроизведение по очереди.
     */
    suspend fun loadAndPlay() {
        // читаем список через Kolson с фолбэком на last-known-good
        val result = NetworkRuntime.router.getBytes(
            group = EndpointGroup.KOLSON,
            path = relativeFolder,
            cachePolicy = CachePolicy.LastKnownGood(key = "sborks-sounds:$relativeFolder"),
            validator = { bytes -> bytes.isNotEmpty() }
        )

        // Every result other than Success goes to the else branch and shows the not-found toast.
        when (result) {
            is NetworkResult.Success -> {
                val content = String(result.value, Charsets.UTF_8)

                // File URLs reuse the endpoint that served the listing. If the result carries
                // none, the group's preferred endpoint is used instead.
                val endpoint = result.endpoint ?: NetworkRuntime.router.preferredEndpoint(EndpointGroup.KOLSON)

                // переходим в Main для показа сообщений и воспроизведения
                withContext(Dispatchers.Main) {
                    // 1) попытка найти sound*.mp3 / sound*.wav в тексте
                    val primary = Regex(
                        "\\b(sound[_-]?\\d+)\\.(mp3|wav)\\b",
                        RegexOption.IGNORE_CASE
                    )
                    // Matched names keep their original case, and the set is case-sensitive. For
                    // example, text with SOUND_1.mp3, sound-2.WAV and SOUND_1.mp3 gives
                    // SOUND_1.mp3 and sound-2.WAV, but sound_1.mp3 and SOUND_1.mp3 would both
                    // stay.
                    val foundFiles = primary.findAll(content)
                        .map { "${it.groupValues[1]}.${it.groupValues[2]}" }
                        .toSet() // убираем дубликаты
                        .toMutableList()

                    // 2) fallback: любые sound*.ext
                    if (foundFiles.isEmpty()) {
                        // Runs only when the strict pattern found nothing. It accepts any name
                        // that starts with sound and ends in a 2 to 4 character extension, such as
                        // sound_intro.ogg or soundtrack.flac.
                        val fallback = Regex(
                            "\\b(sound[\\w\\-_]*\\.\\w{2,4})\\b",
                            RegexOption.IGNORE_CASE
                        )
                        val fallbackFiles = fallback.findAll(content)
                            .map { it.groupValues[1] }
                            .toSet() // убираем дубликаты

                        foundFiles.addAll(fallbackFiles)
                    }

                    if (foundFiles.isEmpty()) {
                        NeizzirToast.show(fragment.requireContext(), "Звуки не найдены", Toast.LENGTH_SHORT)
                        // This returns only from withContext, so loadAndPlay ends without calling
                        // the player.
                        return@withContext
                    }

                    // сортируем по имени
                    foundFiles.sortWith { a, b -> a.compareTo(b, ignoreCase = true) }

                    // формируем полные URL-ы через router.urlFor для каждого файла
                    val urls = foundFiles.map { fileName ->
                        viaStub(NetworkRuntime.router.urlFor(
                            EndpointGroup.KOLSON,
                            "${relativeFolder.trimEnd('/')}/$fileName",
                            endpoint
                        )).toString()
                    }

                    // Playback follows the case-insensitive text order, so sound_10.mp3 plays
                    // before sound_2.mp3. The folder "pack/" with sound1.mp3 becomes the path
                    // "pack/sound1.mp3" before viaStub.
                    SoundPlayer.playSequential(urls)
                }
            }

            else -> {
                // Uses the same text as the no-match case, so the user cannot tell a failed load
                // from an empty listing.
                NeizzirToast.show(fragment.requireContext(), "Звуки не найдены", Toast.LENGTH_SHORT)
            }
        }
    }
}
