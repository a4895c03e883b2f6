/*
 * Shows a list of module ids as cards in a RecyclerView. Each card has a preview image, a
 * description fetched over the network, an action button chosen from the module's install status,
 * and a video player started on demand. Descriptions are shared across holders through descCache,
 * and descLoads keeps a second bind of the same id from starting another fetch. Every async result
 * (status callback, description fetch, endpoint resolution) is applied only if isCurrent confirms
 * the holder still shows the same id. The player exists only after a tap and is released on detach
 * or recycle, which puts the card back in its preview state.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.graphics.Color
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
import com.norvavex.bronline.neizzir.fragments.custom.manager.ModulesManager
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

/**
 * items holds the module ids indexed by adapter position, and logosDir holds local logo files
 * named after each id.
 */
class ModulesAdapter(
    private val items: List<String>,
    private val logosDir: File,
    private val modulesManager: ModulesManager

) : RecyclerView.Adapter<ModulesAdapter.VH>() {
    /**
     * Holds non-blank descriptions by module id, so a card scrolled back into view shows its text
     * without refetching. Blank results are never stored, so they are fetched again on the next
     * bind.
     */
    private val descCache = ConcurrentHashMap<String, String>()
    /**
     * Holds the fetch job for each id whose description is in flight; the job removes its own
     * entry in its finally block.
     */
    private val descLoads = ConcurrentHashMap<String, Job>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.neizzir20_item_custom_media, parent, false)

        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])

    }

    /**
     * A reused holder must not keep the previous module's image or video, so both are cleared
     * before it is bound again.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.clearImage()

        holder.releasePlayer()

    }

    /**
     * Releasing here stops playback once a card scrolls off; releasePlayer also restores the
     * preview and play button, so a reattached card is in its initial state.
     */
    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        holder.releasePlayer()

    }

    override fun getItemCount(): Int = items.size

    inner class VH(item: View) : RecyclerView.ViewHolder(item) {
        private val image: ImageView = item.findViewById(R.id.neizzir20_media_image)
        private val playerView: PlayerView = item.findViewById(R.id.neizzir20_player_view)
        private val playBtn: FrameLayout = item.findViewById(R.id.neizzir20_play_btn)
        private val title: TextView = item.findViewById(R.id.neizzir20_media_title)
        private val desc: TextView = item.findViewById(R.id.neizzir20_media_desc)
        private val status: TextView = item.findViewById(R.id.neizzir20_media_status)
        private val btn: MaterialButton = item.findViewById(R.id.neizzir20_media_btn)

        /**
         * Non-null only while a video is shown; startVideo checks it so repeated taps do not build
         * a second player.
         */
        var player: ExoPlayer? = null
        /**
         * Job that resolves the video endpoint after a tap; releasePlayer cancels it so no player
         * appears after the card is gone.
         */
        private var videoRouteJob: Job? = null

        fun bind(moduleId: String) {
            title.text = "Модуль #$moduleId"
            MediaCard.loadPreview(
                image = image,
                localFile = File(logosDir, "$moduleId.pngg"),
                cdnPath = "modules/$moduleId/logo.pngg",
                title = title.text.toString()
            )
            // Visibility is reset on every bind because a recycled holder may still show another
            // module's player, description or badge.
            playBtn.visibility = View.VISIBLE
            playerView.visibility = View.GONE
            image.visibility = View.VISIBLE
            desc.visibility = View.GONE
            status.visibility = View.GONE

            playBtn.setOnClickListener {
                startVideo(moduleId)

            }

            setupButton(moduleId)

            // let returns Unit, so the elvis branch runs only on a cache miss. A cached blank
            // value cannot occur because only non-blank text is stored.
            descCache[moduleId]?.let { cached ->
                desc.text = cached
                desc.visibility = if (cached.isBlank()) View.GONE else View.VISIBLE
            } ?: loadInfoJson(moduleId)
        }

        /**
         * Shows the checking state first and replaces it when the status callback arrives. Click
         * handlers read bindingAdapterPosition at click time rather than at bind time. After a
         * download or delete finishes, notifyItemChanged rebinds that row, which calls setupButton
         * again and queries the new status.
         */
        private fun setupButton(moduleId: String) {
            MediaCard.setAction(btn, MediaCard.Action.CHECKING)
            modulesManager.getModuleStatus(moduleId) { s ->
                if (!isCurrent(moduleId)) return@getModuleStatus
                when (s) {
                    ModulesManager.ModuleStatus.NOT_INSTALLED -> {
                        MediaCard.setAction(btn, MediaCard.Action.DOWNLOAD)
                        status.visibility = View.GONE
                        btn.setOnClickListener {
                            val pos = bindingAdapterPosition
                            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                            modulesManager.downloadModule(moduleId) { notifyItemChanged(pos) }
                        }
                    }

                    ModulesManager.ModuleStatus.INSTALLED_SAME -> {
                        MediaCard.setAction(btn, MediaCard.Action.DELETE)
                        status.visibility = View.VISIBLE
                        status.text = "Установлен"
                        status.setTextColor(Color.parseColor("#22C55E"))
                        status.setBackgroundResource(R.drawable.neizzir20_status_badge_bg)
                        btn.setOnClickListener {
                            val pos = bindingAdapterPosition
                            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                            modulesManager.deleteModule(moduleId) { notifyItemChanged(pos) }
                        }
                    }

                    // An outdated module is updated by the same downloadModule call used for a
                    // fresh install.
                    ModulesManager.ModuleStatus.INSTALLED_OUTDATED -> {
                        MediaCard.setAction(btn, MediaCard.Action.UPDATE)
                        status.visibility = View.VISIBLE
                        status.text = "Устарел"
                        status.setTextColor(Color.parseColor("#F59E0B"))
                        status.setBackgroundResource(R.drawable.neizzir20_status_badge_orange_bg)
                        btn.setOnClickListener {
                            val pos = bindingAdapterPosition
                            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                            modulesManager.downloadModule(moduleId) { notifyItemChanged(pos) }
                        }
                    }

                    // This branch sets a badge but no new click listener.
                    ModulesManager.ModuleStatus.INCOMPATIBLE -> {
                        MediaCard.setAction(btn, MediaCard.Action.UNAVAILABLE)
                        status.visibility = View.VISIBLE
                        status.text = "Несовместимо"
                        status.setTextColor(Color.parseColor("#EF4444"))
                        status.setBackgroundResource(R.drawable.neizzir20_status_badge_red_bg)
                    }

                    else -> Unit
                }
            }
        }

        /**
         * A non-Success result, or no data, becomes "" through orEmpty. The validator accepts a
         * response only if it parses to a non-blank description. The CachePolicy key is scoped per
         * module id.
         */
        private fun loadInfoJson(moduleId: String) {
            if (descLoads.containsKey(moduleId)) return
            val job = NetworkRuntime.applicationScope.launch {
                try {
                    val parsed = (NetworkRuntime.router.getBytes(
                        group = EndpointGroup.KOLSON,
                        path = "/api/fetch_file/modules/$moduleId/info.json",
                        cachePolicy = CachePolicy.LastKnownGood("modules-info:$moduleId", 60_000L),
                        validator = { data -> parseDescription(String(data, Charsets.UTF_8)).isNotBlank() },
                    ) as? NetworkResult.Success)?.value
                        ?.let { data -> parseDescription(String(data, Charsets.UTF_8)) }
                        .orEmpty()
                    // Storing only non-blank text means a failed or empty fetch is retried the
                    // next time the card is bound.
                    if (parsed.isNotBlank()) descCache[moduleId] = parsed

                    // The view can be touched only on the main thread, and by then the holder may
                    // be showing another module.
                    postToMain {
                        if (!isCurrent(moduleId)) return@postToMain
                        desc.text = parsed
                        desc.visibility = if (parsed.isBlank()) View.GONE else View.VISIBLE
                    }
                } finally {
                    // Runs on success, exception or cancellation, so a later bind of this id can
                    // start a new fetch.
                    descLoads.remove(moduleId)
                }
            }
            // If another job registered between the containsKey check and here, this job is
            // cancelled and the existing one is kept.
            if (descLoads.putIfAbsent(moduleId, job) != null) job.cancel()
        }

        /**
         * Trims both fields and joins whichever are present. For example, {"description":" Fast
         * ","version":"1.2"} gives "Fast" plus a version line with 1.2, and a JSON object with
         * neither field gives "". Text that is not valid JSON falls into the catch and also gives
         * "".
         */
        private fun parseDescription(json: String): String {
            if (json.isBlank()) return ""
            return try {
                val o = JSONObject(json)
                val d = o.optString("description", "").trim()
                val v = o.optString("version", "").trim()
                when {
                    d.isNotEmpty() && v.isNotEmpty() -> "$d\nВерсия: $v"
                    d.isNotEmpty() -> d
                    v.isNotEmpty() -> "Версия: $v"
                    else -> ""
                }
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * The two guards keep a second tap from creating another player or starting another
         * endpoint resolution while one is pending.
         */
        private fun startVideo(moduleId: String) {

            if (player != null) return
            if (videoRouteJob?.isActive == true) return
            val path = "/api/fetch_file/modules/$moduleId/video.mp44"
            // The endpoint is resolved off the main thread. The player is built on the main thread
            // only if the card still shows this module and no player was created meanwhile.
            videoRouteJob = NetworkRuntime.applicationScope.launch {
                val endpoint = NetworkRuntime.router.resolveEndpointForDownload(EndpointGroup.KOLSON, path)
                postToMain {
                    if (!isCurrent(moduleId) || player != null) return@postToMain
                    createPlayer(path, endpoint)
                }
            }

        }

        private fun createPlayer(path: String, initialEndpoint: Endpoint) {
            // The media3 order is min buffer, max buffer, buffer before playback starts, and
            // buffer after a rebuffer: 25 s, 100 s, 1.5 s and 3 s.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(25_000, 100_000, 1_500, 3_000)
                .build()

            // Decoder fallback lets playback try another decoder if the first fails to initialise,
            // and extension renderers are preferred over platform ones.
            val renderersFactory = DefaultRenderersFactory(itemView.context)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            val p = ExoPlayer.Builder(itemView.context, renderersFactory)
                .setLoadControl(loadControl)
                .build()
            p.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING

            p.repeatMode = Player.REPEAT_MODE_OFF
            player = p
            playerView.player = p
            playerView.visibility = View.VISIBLE
            playBtn.visibility = View.GONE
            image.visibility = View.GONE
            // The local play function and the listener share these two values; didFallback limits
            // each player to one endpoint switch.
            var currentEndpoint = initialEndpoint
            var didFallback = false

            // Points the player at the URL for the given endpoint. A positive position resumes
            // where the previous endpoint failed.
            fun play(endpoint: Endpoint, positionMs: Long) {
                currentEndpoint = endpoint
                p.setMediaItem(
                    MediaItem.Builder()
                        .setUri(NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, path, endpoint).toString())
                        .setMimeType(MimeTypes.VIDEO_MP4)
                        .build()
                )
                p.prepare()
                if (positionMs > 0L) p.seekTo(positionMs)
            }
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Playback starts only once the first buffer is ready, and that endpoint is
                    // then reported to the router as working.
                    if (state == Player.STATE_READY) {
                        NetworkRuntime.router.reportSuccess(EndpointGroup.KOLSON, currentEndpoint)
                        p.playWhenReady = true
                    }
                }

                // On the first error with an alternate available, the failing endpoint is reported
                // and the same path is played from the alternate at the current position. For
                // example, an error at 12000 ms on endpoint A gives reportFailure(A) and then
                // play(B, 12000). A second error, or no alternate, leaves the player in its error
                // state.
                override fun onPlayerError(error: PlaybackException) {
                    if (didFallback) return
                    val alternate = NetworkRuntime.router.alternateEndpoint(EndpointGroup.KOLSON, currentEndpoint) ?: return
                    didFallback = true
                    // currentPosition is clamped so a negative value is never used as a seek
                    // target.
                    val position = p.currentPosition.coerceAtLeast(0L)
                    NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, currentEndpoint)
                    play(alternate, position)
                }
            })
            play(initialEndpoint, 0L)

        }

        /**
         * Every step tolerates having no player or job, so it can be called on detach and again on
         * recycle. The view is detached from the player before the player is released.
         */
        fun releasePlayer() {

            videoRouteJob?.cancel()
            videoRouteJob = null
            playerView.player = null
            player?.release()
            player = null
            playerView.visibility = View.GONE
            image.visibility = View.VISIBLE
            playBtn.visibility = View.VISIBLE

        }

        fun clearImage() {
            MediaCard.clearPreview(image)
        }

        /**
         * bindingAdapterPosition is NO_POSITION while the holder is unbound or its position is
         * pending; that case counts as not current.
         */
        private fun isCurrent(moduleId: String): Boolean {
            val position = bindingAdapterPosition
            return position != RecyclerView.NO_POSITION && items[position] == moduleId
        }

        /**
         * Runs the block inline when already on the main thread, otherwise posts it to a Handler
         * on the main looper.
         */
        private fun postToMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
        }

    }

}
