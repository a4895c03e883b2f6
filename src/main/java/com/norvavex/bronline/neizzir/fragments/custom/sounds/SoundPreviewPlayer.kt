/*
 * Plays a key's list of sound sources one after another, each from a local file or from a KOLSON
 * endpoint chosen by the network router. toggle stops whatever is playing and, for a new key,
 * starts at source 0. playSource resolves the endpoint on the application scope and posts back to
 * the main looper. playFrom builds a MediaPlayer whose prepared, completion and error listeners
 * advance to the next source, retry once on an alternate endpoint, or end. The player, activeKey,
 * index, resetIcon and the watchdog are shared state, and stop clears all of them together.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * App-scoped preview player: one active sound at a time, a [activeKey] guard
 * so a late async callback never plays over a source the user already
 * switched to, a per-source [timeout] watchdog, and a single retry on an
 * alternate endpoint when playback from the selected one fails.
 */
class SoundPreviewPlayer(
    private val onError: () -> Unit,
) {
    private var player: MediaPlayer? = null
    var activeKey: String? = null
        private set
    private var resetIcon: (() -> Unit)? = null
    /**
     * Runs 15 s after prepareAsync, or 10 s after start, unless completion or stop removes it
     * first; a source still playing at 10 s is therefore stopped and reported through onError.
     */
    private val timeout = Runnable {
        stop()
        onError()
    }
    private val handler = Handler(Looper.getMainLooper())
    private var resolverJob: Job? = null
    /**
     * player is nulled before release, so listeners from the old instance fail their identity
     * check; resetIcon is cleared after one call, so the icon is reset only once.
     */
    fun stop() {
        handler.removeCallbacks(timeout)
        resolverJob?.cancel()
        resolverJob = null
        val old = player
        player = null
        activeKey = null
        runCatching { old?.release() }
        resetIcon?.invoke()
        resetIcon = null
    }
    fun toggle(key: String, sources: List<String>, onState: (Boolean) -> Unit) {
            // Toggling the key that is already playing only stops it; a different key stops the
            // old sound and starts the new one.
            val wasPlaying = activeKey == key
        stop()
        if (!wasPlaying && sources.isNotEmpty()) {
            activeKey = key
            resetIcon = { onState(false) }
            onState(true)
            playSource(key, sources, 0)
        }
    }

    private var index = 0
    private fun playSource(key: String, sources: List<String>, sourceIndex: Int) {
        // Drops calls that arrive after the user stopped playback or switched to another key.
        if (activeKey != key) return
        index = sourceIndex
        // With two sources, completion of index 1 asks for index 2, which ends here through stop.
        if (index >= sources.size) { stop(); return }
        val routePath = "/api/fetch_file/${sources[index].trimStart('/')}"
        // Local sounds are given as the absolute path of the stored file and play from disk.
        val local = java.io.File(sources[index]).takeIf { it.isAbsolute && it.isFile }
        // Local files pass retried = true, so a failure never tries an alternate endpoint; the
        // endpoint given is not used for the data source.
        if (local != null) { playFrom(routePath, key, sources, EndpointGroup.KOLSON.endpoints.first(), retried = true, local = local.path); return }
        resolverJob = NetworkRuntime.applicationScope.launch {
            val endpoint = NetworkRuntime.router.resolveEndpointForDownload(EndpointGroup.KOLSON, routePath)
            // Endpoint resolution finishes off the main thread; the key is checked again here
            // because the user may have switched meanwhile.
            handler.post {
                if (activeKey != key) return@post
                playFrom(routePath, key, sources, endpoint, retried = false)
            }
        }
    }

    private fun playFrom(routePath: String, key: String, sources: List<String>, selected: Endpoint, retried: Boolean, local: String? = null) {
            runCatching { player?.release() }
        val current = MediaPlayer()
        player = current
        try {
            current.setDataSource(local ?: NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, routePath, selected).toString())
            current.setOnPreparedListener { mp ->
                        if (player !== mp) return@setOnPreparedListener
                        if (local == null) NetworkRuntime.router.reportSuccess(EndpointGroup.KOLSON, selected)
                handler.removeCallbacks(timeout)
                // Once prepared, the 15 s prepare window is replaced by a 10 s playback window.
                handler.postDelayed(timeout, 10_000)
                val startResult = runCatching { mp.start() }
                if (startResult.isFailure) { stop(); onError() }
            }
            current.setOnCompletionListener { mp ->
                        if (player !== mp) return@setOnCompletionListener
                        handler.removeCallbacks(timeout)
                playSource(key, sources, index + 1)
            }
            current.setOnErrorListener { mp, _, _ ->
                        if (player !== mp) return@setOnErrorListener true
                        if (local == null) NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, selected)
                val alternate = NetworkRuntime.router.alternateEndpoint(EndpointGroup.KOLSON, selected)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                if (!retried && alternate != null) playFrom(routePath, key, sources, alternate, retried = true) else { stop(); onError() }
                true
            }
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, 15_000)
            current.prepareAsync()
        } catch (e: Exception) {
            // A failing setDataSource or listener setup follows the same single-retry rule as a
            // playback error.
            val alternate = NetworkRuntime.router.alternateEndpoint(EndpointGroup.KOLSON, selected)
            if (!retried && alternate != null) playFrom(routePath, key, sources, alternate, retried = true) else { stop(); onError() }
        }
    }

}
