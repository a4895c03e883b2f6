/*
 * Shows one media item, picked by a key from the launching intent, either as a pinch-zoomable
 * image or as an ExoPlayer video stream. The key's extension picks the path: image keys are loaded
 * through NetworkImages from a router URL, and every other key is resolved to an endpoint in a
 * coroutine and then played. Playback position, play-when-ready and the fullscreen flag live in
 * fields so the player can be released in onStop and rebuilt in onStart, and they are written to
 * the saved instance state. A failed video gets one attempt on an alternate endpoint before the
 * error view appears.
 */
package com.norvavex.bronline.neizzir.video

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkImages
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.sqrt

/**
 * Полноэкранный плеер видео и просмотрщик изображений
 * Поддержка MP4 видео и PNG/JPG изображений
 * Автоматически определяет тип контента по расширению файла
 */
class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var closeButton: View
    private lateinit var fullscreenButton: ImageView
    private lateinit var loadingView: View
    private lateinit var loadingText: TextView
    private lateinit var errorView: View
    private lateinit var errorText: TextView
    private lateinit var retryButton: MaterialButton

    /**
     * Non-null only between startPlayer and releasePlayer; initializePlayer and onStart test it so
     * that a second player is not built.
     */
    private var player: ExoPlayer? = null
    private var currentEndpoint: Endpoint? = null
    /**
     * Pending endpoint lookup; releasePlayer cancels it so that a lookup finishing after onStop
     * cannot start a player.
     */
    private var resolveJob: Job? = null
    
    private var videoKey: String = ""
    private var isImage: Boolean = false
    /**
     * Kept across releasePlayer so a rebuilt player resumes where the old one stopped; restored
     * from the saved bundle in onCreate.
     */
    private var playbackPosition: Long = 0L
    private var playWhenReady: Boolean = true
    private var isFullscreen: Boolean = false
    /**
     * False on the first attempt and true once onPlayerError has switched to an alternate
     * endpoint; the retry button resets it, so a manual retry again gets one fallback.
     */
    private var useFallback: Boolean = false

    // Image zoom variables
    private val matrix = Matrix()
    /**
     * Snapshot of matrix when a gesture begins; each move rebuilds matrix from it, so the offset
     * and scale are measured from the gesture start instead of adding up event by event.
     */
    private val savedMatrix = Matrix()
    private val start = PointF()
    private val mid = PointF()
    private var oldDist = 1f
    /**
     * Holds NONE, DRAG or ZOOM and returns to NONE when any finger lifts.
     */
    private var mode = NONE
    private var minScale = 1f
    private var maxScale = 4f
    private var currentScale = 1f
    /**
     * Value of currentScale when the current pinch began; new scales are computed from it.
     */
    private var savedScale = 1f

    companion object {
        private const val EXTRA_VIDEO_KEY = "video_key"

        /**
         * Touch modes for the image gesture handler: no gesture, one-finger pan, two-finger pinch.
         */
        private const val NONE = 0

        private const val DRAG = 1


        private const val ZOOM = 2

        /**
         * Sets the only extra that onCreate reads; without it the activity finishes at once.
         */
        fun start(context: Context, videoKey: String) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_KEY, videoKey)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.neizzir20_activity_video_player)

        // Views are never bound on this path, which is why onDestroy checks imageView before using
        // it.
        videoKey = intent.getStringExtra(EXTRA_VIDEO_KEY) ?: run {
            finish()
            return
        }

        // Определяем тип контента по расширению
        isImage = videoKey.endsWith(".png", ignoreCase = true) || 
                  videoKey.endsWith(".jpg", ignoreCase = true) || 
                  videoKey.endsWith(".jpeg", ignoreCase = true)

        // Восстанавливаем состояние
        savedInstanceState?.let {
            playbackPosition = it.getLong("playback_position", 0L)
            playWhenReady = it.getBoolean("play_when_ready", true)
            isFullscreen = it.getBoolean("is_fullscreen", false)
        }

        // Views must be bound first, because setupFullscreen calls updateOrientation, which sets
        // the fullscreen button icon.
        initViews()
        setupFullscreen()
        setupClickListeners()
        
        if (isImage) {
            loadImage()
        } else {
            // onStart runs right after and calls initializePlayer again; the guard at its top
            // makes that second call return.
            initializePlayer()
        }
    }

    private fun initViews() {
        playerView = findViewById(R.id.neizzir_video_player)
        imageView = findViewById(R.id.neizzir_image_viewer)
        closeButton = findViewById(R.id.neizzir_video_close)
        fullscreenButton = findViewById(R.id.neizzir_video_fullscreen)
        loadingView = findViewById(R.id.neizzir_video_loading)
        loadingText = findViewById(R.id.neizzir_video_loading_text)
        errorView = findViewById(R.id.neizzir_video_error)
        errorText = findViewById(R.id.neizzir_video_error_text)
        retryButton = findViewById(R.id.neizzir_video_retry)
    }

    private fun setupFullscreen() {
        // Скрываем системные бары для полноэкранного режима
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )

        updateOrientation()
    }

    private fun setupClickListeners() {
        closeButton.setOnClickListener {
            finish()
        }

        fullscreenButton.setOnClickListener {
            toggleFullscreen()
        }

        retryButton.setOnClickListener {
            // Пробуем загрузить заново
            errorView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            useFallback = false
            
            if (isImage) {
                loadImage()
            } else {
                // Releasing first clears the player and any pending lookup; otherwise
                // initializePlayer's guard would return without doing anything.
                releasePlayer()
                initializePlayer()
            }
        }
    }

    private fun loadImage() {
        loadingView.visibility = View.VISIBLE
        loadingText.text = "Загрузка изображения..."
        imageView.visibility = View.VISIBLE
        playerView.visibility = View.GONE

        // URL для изображения - используем kolson endpoint
        val cleanKey = videoKey.replace(".png", "")
            .replace(".jpg", "")
            .replace(".jpeg", "")
        // Every extension substring is stripped and .png is always appended, so the key
        // "intro.jpg" requests "/video/intro.png".
        val imageUrl = NetworkRuntime.router.urlFor(
            EndpointGroup.KOLSON,
            "/video/$cleanKey.png"
        ).toString()

        // Zoom handling is installed only after a successful load, so a failed image has no touch
        // listener.
        NetworkImages.loadUrl(
            view = imageView,
            url = imageUrl,
            onSuccess = {
                loadingView.visibility = View.GONE
                errorView.visibility = View.GONE
                setupImageZoom()
            },
            onError = {
                loadingView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
                errorText.text = "Не удалось загрузить изображение.\nПроверьте подключение к интернету."
            }
        )
    }

    private fun setupImageZoom() {
        // With MATRIX, the view draws through imageMatrix, which the listener rewrites after every
        // event.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    savedMatrix.set(matrix)
                    start.set(event.x, event.y)
                    mode = DRAG
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    oldDist = spacing(event)
                    // Pointers closer than 10 px are ignored, so oldDist never becomes tiny enough
                    // to make the later newDist / oldDist ratio jump.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix)
                        savedScale = currentScale
                        midPoint(mid, event)
                        mode = ZOOM
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (mode == DRAG) {
                        matrix.set(savedMatrix)
                        matrix.postTranslate(event.x - start.x, event.y - start.y)
                    } else if (mode == ZOOM) {
                        val newDist = spacing(event)
                        if (newDist > 10f) {
                            // Scale is the ratio to the distance at pinch start, applied to
                            // savedMatrix around the pinch midpoint. Example: savedScale 1,
                            // oldDist 200, newDist 300 gives scale 1.5, which is accepted; newDist
                            // 900 gives 4.5, above maxScale, so the matrix keeps its last accepted
                            // state.
                            val scale = newDist / oldDist
                            val newScale = savedScale * scale
                            if (newScale <= maxScale && newScale >= minScale) {
                                matrix.set(savedMatrix)
                                currentScale = newScale
                                matrix.postScale(scale, scale, mid.x, mid.y)
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    val dx = event.x - start.x
                    val dy = event.y - start.y
                    // A one-finger touch that moved less than the system touch slop counts as a
                    // tap; since the listener returns true and consumes the event, the click has
                    // to be triggered by hand here.
                    if (event.actionMasked == MotionEvent.ACTION_UP && mode == DRAG &&
                        sqrt(dx * dx + dy * dy) < ViewConfiguration.get(this).scaledTouchSlop
                    ) {
                        imageView.performClick()
                    }
                    // After a pinch, the finger still down does nothing until a new ACTION_DOWN
                    // starts a drag.
                    mode = NONE
                }
            }
            imageView.imageMatrix = matrix
            true
        }

        // Тап для сброса зума
        imageView.setOnClickListener {
            // Resets only above 1.1; returning the matrix to identity also drops any pan offset.
            if (currentScale > 1.1f) {
                currentScale = 1f
                matrix.reset()
                imageView.imageMatrix = matrix
            }
        }
    }

    /**
     * Euclidean distance between pointer indices 0 and 1; callers reach it only on pointer-down or
     * in ZOOM mode.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }

    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    private fun initializePlayer() {
        // Returns while a lookup is pending or a player exists, so the calls from onCreate and
        // onStart build only one player.
        if (resolveJob?.isActive == true || player != null) return

        loadingView.visibility = View.VISIBLE
        loadingText.text = "Загрузка видео..."
        playerView.visibility = View.VISIBLE
        imageView.visibility = View.GONE

        val cleanKey = videoKey.replace(".mp4", "")
        val endpointPath = "/video/$cleanKey.mp4"

        // Launched in lifecycleScope, so the lookup is cancelled if the activity is destroyed
        // first.
        resolveJob = lifecycleScope.launch {
            // Для загрузки видео выбираем endpoint через маршрутизатор загрузок
            val endpoint = NetworkRuntime.router.resolveEndpointForDownload(EndpointGroup.KOLSON, endpointPath)
            currentEndpoint = endpoint
            startPlayer(endpointPath, endpoint)
        }
    }

    private fun startPlayer(endpointPath: String, endpoint: Endpoint) {
        // The lookup may finish after the user has left; no player is built in that case.
        if (isFinishing || isDestroyed) return

        val exoPlayer = ExoPlayer.Builder(this)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .build()

        player = exoPlayer
        playerView.setPlayer(exoPlayer)

        // Получаем URL через роутер
        val videoUrl = NetworkRuntime.router.urlFor(
            EndpointGroup.KOLSON,
            endpointPath,
            endpoint
        ).let { url ->
            // ExoPlayer fetches outside NetworkRuntime's clients, so it follows the stub setting itself.
            System.getProperty(NetworkRuntime.STUB_PROPERTY)?.toHttpUrlOrNull()
                ?.let { stub -> url.newBuilder().scheme(stub.scheme).host(stub.host).port(stub.port).build() } ?: url
        }
        loadingText.text = if (useFallback) "Загрузка с резервного сервера..." else "Загрузка видео..."

        // videoUrl is the router URL, with scheme, host and port taken from the stub system
        // property whenever that property parses as an HTTP URL.
        val mediaItem = MediaItem.fromUri(videoUrl.toString())
        exoPlayer.setMediaItem(mediaItem)
        // Seeking before prepare resumes at the position kept by releasePlayer or the bundle,
        // which is 0 on first open.
        exoPlayer.seekTo(playbackPosition)
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.prepare()

        // The listener captures this call's endpoint parameter, so a failure is reported against
        // the server this player actually used.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        loadingView.visibility = View.GONE
                        errorView.visibility = View.GONE
                    }
                    Player.STATE_ENDED -> {
                        // Видео закончилось, перематываем в начало и ставим на паузу
                        exoPlayer.seekTo(0)
                        // After the end, the video sits paused at 0, so pressing play restarts it.
                        exoPlayer.pause()
                    }
                    else -> {}
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!useFallback) {
                    // Пробуем резервный сервер
                    useFallback = true
                    NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, endpoint)
                    // Position is read before the player is released, so the fallback player
                    // continues from the failure point.
                    playbackPosition = exoPlayer.currentPosition
                    
                    val fallbackEndpoint = NetworkRuntime.router.alternateEndpoint(EndpointGroup.KOLSON, endpoint)
                    // releasePlayer also records play-when-ready, so the fallback player starts in
                    // the same play or pause state.
                    releasePlayer()
                    
                    if (fallbackEndpoint != null) {
                        currentEndpoint = fallbackEndpoint
                        startPlayer(endpointPath, fallbackEndpoint)
                    } else {
                        showPlaybackError()
                    }
                } else {
                    // Already on the fallback: the failure is still reported, but no further
                    // endpoint is tried.
                    NetworkRuntime.router.reportFailure(EndpointGroup.KOLSON, endpoint)
                    showPlaybackError()
                }
            }
        })
    }

    private fun showPlaybackError() {
        loadingView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        errorText.text = "Не удалось загрузить видео.\nПроверьте подключение к интернету."
    }

    private fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        updateOrientation()
    }

    private fun updateOrientation() {
        // SENSOR_LANDSCAPE accepts either landscape side; the icon always shows the action the
        // button will perform next.
        if (isFullscreen) {
            // Полноэкранный режим - горизонтальная ориентация
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            fullscreenButton.setImageResource(R.drawable.neizzir19_ic_fullscreen_exit)
        } else {
            // Обычный режим - вертикальная ориентация
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreenButton.setImageResource(R.drawable.neizzir19_ic_fullscreen)
        }
    }

    /**
     * Both steps are null-checked, so this can run when nothing is playing or pending; the stored
     * position and play state are what onStart's rebuild resumes from.
     */
    private fun releasePlayer() {
        resolveJob?.cancel()
        resolveJob = null
        player?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            playWhenReady = exoPlayer.playWhenReady
            exoPlayer.release()
        }
        player = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses live player values when a player exists; after onStop it is null, and the values
        // cached by releasePlayer are saved.
        outState.putLong("playback_position", player?.currentPosition ?: playbackPosition)
        outState.putBoolean("play_when_ready", player?.playWhenReady ?: playWhenReady)
        outState.putBoolean("is_fullscreen", isFullscreen)
    }

    override fun onStop() {
        super.onStop()
        // Освобождаем плеер при остановке, но сохраняем позицию
        if (!isImage) {
            // Only video gives up its resources on stop; an image keeps its view and zoom state.
            releasePlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        // Переинициализируем плеер при возврате (только для видео)
        if (!isImage && player == null) {
            initializePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Если активность закрылась до инициализации view, очищать нечего
        if (::imageView.isInitialized) {
            NetworkImages.clear(imageView)
        }
        // Runs after the image check; releasePlayer is null-checked throughout and needs no bound
        // views.
        releasePlayer()
    }

    override fun onBackPressed() {
        // In fullscreen, Back switches to portrait instead of closing.
        if (isFullscreen) {
            // Выход из полноэкранного режима вместо закрытия
            toggleFullscreen()
        } else {
            super.onBackPressed()
        }
    }
}
