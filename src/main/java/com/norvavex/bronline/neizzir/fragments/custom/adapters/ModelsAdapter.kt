/*
 * Binds a list of model ids into cards that show a preview image, a description taken from each
 * model's info.json, a download button and a video player created on demand. Descriptions are
 * fetched on the application scope, cached in a map the whole adapter shares, and written back on
 * the main thread only if the holder still shows the same id. Tapping play first resolves an
 * endpoint off the main thread, then builds an ExoPlayer that may switch once to an alternate
 * endpoint on error. Recycling or detaching a holder releases its player and cancels a pending
 * endpoint lookup.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.network.CachePolicy
import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkResult
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.android.material.button.MaterialButton
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class ModelsAdapter(
    private val items: List<String>,
    private val logosDir: File,
    private val onDownload: (String) -> Unit
) : RecyclerView.Adapter<ModelsAdapter.VH>() {

    /**
     * Parsed descriptions keyed by model id, shared by all holders; only non-blank results are
     * stored, so a failed or empty fetch is tried again on the next bind.
     */
    private val descCache = ConcurrentHashMap<String, String>()
    /**
     * Running description fetches keyed by model id, so binding the same id again during a fetch
     * starts no second one; each job removes its own entry when it ends.
     */
    private val descLoads = ConcurrentHashMap<String, Job>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.neizzir20_item_custom_media, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) { holder.bind(items[position]) }

    /**
     * Clears the preview and releases the player before the holder is reused for another id, so
     * the old image and video don't appear on the new row.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.clearImage()
        holder.releasePlayer()
    }
    /**
     * Releasing on detach as well stops playback once the row leaves the window, even before the
     * holder is recycled.
     */
    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder); holder.releasePlayer()
    }

    override fun getItemCount() = items.size

    inner class VH(item: View) : RecyclerView.ViewHolder(item) {
        private val image: ImageView = item.findViewById(R.id.neizzir20_media_image)
        private val playerView: PlayerView = item.findViewById(R.id.neizzir20_player_view)
        private val playBtn: FrameLayout = item.findViewById(R.id.neizzir20_play_btn)
        private val title: TextView = item.findViewById(R.id.neizzir20_media_title)
        private val desc: TextView = item.findViewById(R.id.neizzir20_media_desc)
        private val btn: MaterialButton = item.findViewById(R.id.neizzir20_media_btn)

        private var player: ExoPlayer? = null
        private var videoRouteJob: Job? = null

        /**
         * Every visibility is reset because a reused holder may still be in the state its player
         * left it in.
         */
        fun bind(modelId: String) {
            title.text = "Model #$modelId"
            MediaCard.loadPreview(
                image = image,
                localFile = File(logosDir, "$modelId.pngg"),
                cdnPath = "models/$modelId/logo.pngg",
                title = title.text.toString()
            )

            playBtn.visibility = View.VISIBLE
            playerView.visibility = View.GONE
            image.visibility = View.VISIBLE
            desc.visibility = View.VISIBLE

            playBtn.setOnClickListener { startVideo(modelId) }

            MediaCard.setAction(btn, MediaCard.Action.DOWNLOAD)
            btn.setOnClickListener { onDownload(modelId) }

            // With no cached text the field is emptied, so the previous id's description isn't
            // shown while the fetch runs.
            val cachedDesc = descCache[modelId]
            if (cachedDesc != null) {
                desc.text = cachedDesc
            } else {
                desc.text = ""
                loadInfoJson(modelId)
            }
        }

        /** info.json через EndpointRouter с LastKnownGood 60с + валидацией description. */
        private fun loadInfoJson(modelId: String) {
            // A fetch already running for this id is left to finish; its result reaches whichever
            // holder shows the id at that moment, through isCurrent.
            if (descLoads.containsKey(modelId)) return
            val job = NetworkRuntime.applicationScope.launch {
                try {
                    // Judges a response body by whether parseDescription gets non-blank text from
                    // it.
                    val validate: (ByteArray) -> Boolean =
                        { bytes -> parseDescription(String(bytes, Charsets.UTF_8)).isNotBlank() }
                    val result = NetworkRuntime.router.getBytes(
                        group = EndpointGroup.KOLSON,
                        path = "/api/fetch_file/models/$modelId/info.json",
                        cachePolicy = CachePolicy.LastKnownGood(
                            key = "models-info:$modelId",
                            freshForMs = 60_000
                        ),
                        validator = validate
                    )
                    // A result that isn't Success, or a body that parses to nothing, becomes an
                    // empty string, which clears the text and is not cached.
                    val parsed = (result as? NetworkResult.Success)?.value
                        ?.let { parseDescription(String(it, Charsets.UTF_8)) }
                        .orEmpty()
                    if (parsed.isNotBlank()) descCache[modelId] = parsed
                    // The holder may have been rebound to another id during the fetch; isCurrent
                    // keeps a stale description off the new row.
                    postToMain { if (isCurrent(modelId)) desc.text = parsed }
                } finally {
                    // Runs on success, failure and cancellation alike, so a later bind can start a
                    // new fetch for this id.
                    descLoads.remove(modelId)
                }
            }
            // Two binds can both pass the containsKey check and launch; putIfAbsent keeps the
            // first job registered and cancels the second.
            if (descLoads.putIfAbsent(modelId, job) != null) job.cancel()
        }

        /**
         * For {"description":" Fast ","version":"2"} the result is "Fast\nВерсия: 2"; with only a
         * version it is "Версия: 2"; blank input, malformed JSON or neither field gives "".
         */
        private fun parseDescription(json: String): String {
            if (json.isBlank()) return ""
            return try {
                val obj = JSONObject(json)
                val description = obj.optString("description", "").trim()
                val version = obj.optString("version", "").trim()
                when {
                    description.isNotEmpty() && version.isNotEmpty() ->
                        "$description\nВерсия: $version"
                    description.isNotEmpty() -> description
                    version.isNotEmpty() -> "Версия: $version"
                    else -> ""
                }
            } catch (_: Exception) { "" }
        }

        private fun startVideo(modelId: String) {
            // Taps are ignored while a player exists or an endpoint lookup is active, so one
            // holder never builds two players.
            if (player != null || videoRouteJob?.isActive == true) return
            val path = "/api/fetch_file/models/$modelId/video.mp44"
            videoRouteJob = NetworkRuntime.applicationScope.launch {
                val endpoint = NetworkRuntime.router.resolveEndpointForDownload(EndpointGroup.KOLSON, path)
                // Checked again on the main thread, since the holder may have been rebound or
                // given a player while the endpoint was resolved.
                postToMain {
                    if (isCurrent(modelId) && player == null) createPlayer(path, endpoint)
                }
            }
        }

        private fun createPlayer(path: String, initialEndpoint: Endpoint) {
            // Buffer settings in milliseconds: at least 25 s and at most 100 s buffered, 1.5 s
            // needed to start playing and 3 s to resume after a rebuffer.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(25_000, 100_000, 1500, 3000).build()
            val renderers = DefaultRenderersFactory(itemView.context)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            val p = ExoPlayer.Builder(itemView.context, renderers)
                .setLoadControl(loadControl).build().apply {
                    videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                    repeatMode = Player.REPEAT_MODE_OFF
                }
            player = p
            playerView.player = p
            playerView.visibility = View.VISIBLE
            playBtn.visibility = View.GONE
            image.visibility = View.GONE

            // Both variables are captured by play and the listener and last as long as this
            // player.
            var currentEndpoint = initialEndpoint
            var didFallback = false

            // Points the player at the endpoint's URL and prepares it; a start position of 0 skips
            // the seek, so first playback begins at the start.
            fun play(endpoint: Endpoint, startPositionMs: Long) {
                currentEndpoint = endpoint
                val url = NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, path, endpoint)
                val mediaItem = MediaItem.Builder()
                    .setUri(url.toString()).setMimeType(MimeTypes.VIDEO_MP4).build()
                p.setMediaItem(mediaItem)
                p.prepare()
                if (startPositionMs > 0L) p.seekTo(startPositionMs)
            }

            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Only on READY is the endpoint in use reported as working and playback
                    // started.
                    if (playbackState == Player.STATE_READY) {
                        NetworkRuntime.router.reportSuccess(EndpointGroup.KOLSON, currentEndpoint)
                        p.playWhenReady = true
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    // At most one fallback per player; a second error, or no alternate endpoint,
                    // leaves the player in its error state.
                    if (didFallback) return
                    val fallback = NetworkRuntime.router.alternateEndpoint(
                        EndpointGroup.KOLSON, currentEndpoint
                    ) ?: return
                    didFallback = true
                    // Resumes the retry where the failed stream stopped, e.g. an error at 12,400
                    // ms seeks the alternate stream to 12,400; a negative position is clamped to
                    // 0.
                    val position = p.currentPosition.coerceAtLeast(0L)
                    // Reported before play() runs, because play() overwrites currentEndpoint with
                    // the fallback.
                    NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, currentEndpoint)
                    play(fallback, position)
                }
            })
            play(initialEndpoint, 0L)
        }

        /**
         * Cancels a pending endpoint lookup, detaches and releases the player, then restores the
         * preview state that bind sets; with no player the null-safe calls simply skip it.
         */
        fun releasePlayer() {
            videoRouteJob?.cancel(); videoRouteJob = null
            playerView.player = null
            player?.release(); player = null
            playerView.visibility = View.GONE
            image.visibility = View.VISIBLE
            playBtn.visibility = View.VISIBLE
        }

        fun clearImage() = MediaCard.clearPreview(image)

        /**
         * False when the holder has no adapter position, as during removal or recycling, or when
         * that position now holds a different id.
         */
        private fun isCurrent(modelId: String): Boolean {
            val p = bindingAdapterPosition
            return p != RecyclerView.NO_POSITION && items[p] == modelId
        }

        /**
         * Runs the block inline on the main thread, otherwise posts it to the main looper, because
         * view fields may only be changed on the main thread.
         */
        private fun postToMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block()
            else Handler(Looper.getMainLooper()).post { block() }
        }
    }
}
