/*
 * Keeps a weak handle on the host activity and uses it to preview media files and to import sounds
 * chosen by the user. Call initialize with an Activity first, because preview and importSound both
 * throw IllegalStateException on the caller's thread when that activity is missing, finishing or
 * destroyed. They then post their UI work to the main looper. Audio previews share one static
 * MediaPlayer, while video opens in a dialog. Imports add a headless Picker fragment whose result
 * is imported on a coroutine, after which the stored completion callback runs.
 */
package com.norvavex.bronline.neizzir

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.MediaController
import android.widget.VideoView
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.sounds.LocalSoundRepository
import com.norvavex.bronline.neizzir.fragments.custom.sounds.SoundCategory
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object KolsonCustomMedia {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weak, so this singleton never keeps a finished Activity in memory. It stays empty until
     * initialize receives an Activity.
     */
    private var activity = WeakReference<Activity>(null)
    /**
     * Only one audio preview at a time. It is cleared when that preview completes, errors, or is
     * replaced by the next preview call.
     */
    private var player: MediaPlayer? = null
    /**
     * Callback stored by importSound and read later by Picker, which clears it after the import
     * attempt.
     */
    private var imported: (() -> Unit)? = null

    fun initialize(host: Context) {
        // Non-Activity contexts are ignored, so the previously stored activity remains.
        if (host is Activity) {
            activity = WeakReference(host)
        }
    }

    fun preview(file: File, video: Boolean) {
        // Checked before posting, but the activity could still finish before the posted block
        // runs.
        val target = activity.get()?.takeUnless {
            it.isFinishing || it.isDestroyed
        } ?: error("Игровое окно недоступно")
        main.post {
            try {
                // Runs for video previews too, so any playing audio preview stops.
                player?.release()
                player = null
                if (video) {
                    val view = VideoView(target).apply {
                        setMediaController(MediaController(target))
                    }
                    val dialog = AlertDialog.Builder(target)
                        .setTitle("Предпросмотр")
                        .setView(view)
                        .setNegativeButton("Закрыть", null)
                        .create()
                    // Stops video playback when the dialog closes by any route.
                    dialog.setOnDismissListener { view.stopPlayback() }
                    dialog.show()
                    view.setVideoPath(file.path)
                    view.setOnPreparedListener { view.start() }
                } else {
                    val playback = MediaPlayer()
                    player = playback
                    playback.setDataSource(file.path)
                    playback.setOnPreparedListener { it.start() }
                    playback.setOnCompletionListener {
                        // The identity check keeps an older player's callback from clearing a
                        // newer preview.
                        if (player === it) player = null
                        it.release()
                    }
                    playback.setOnErrorListener { media, _, _ ->
                        if (player === media) player = null
                        media.release()
                        // Returning true marks the error as handled, so the completion listener is
                        // not also called and the player is not released twice.
                        true
                    }
                    // Playback starts in the prepared listener, so the main thread never waits for
                    // preparation.
                    playback.prepareAsync()
                }
            } catch (error: Throwable) {
                NeizzirToast.show(
                    target,
                    error.message ?: "Не удалось открыть файл",
                    0
                )
            }
        }
    }

    fun importSound(category: String, complete: () -> Unit) {
        // Any other category throws IllegalArgumentException.
        require(category in setOf("sounds", "genrl"))
        val target = activity.get()?.takeUnless {
            it.isFinishing || it.isDestroyed
        } ?: error("Игровое окно недоступно")
        main.post {
            // While a picker is already showing, this request is dropped and its callback is never
            // stored.
            if (target.fragmentManager.findFragmentByTag(TAG) != null) return@post
            // Replaces any earlier callback.
            imported = complete
            val picker = Picker()
            picker.arguments = Bundle().apply { putString("category", category) }
            target.fragmentManager
                .beginTransaction()
                .add(picker, TAG)
                .commitAllowingStateLoss()
        }
    }

    /** Headless fragment that opens the system audio picker and imports the chosen file. */
    class Picker : Fragment() {
        override fun onCreate(state: Bundle?) {
            super.onCreate(state)
            // Only on first creation; after recreation the earlier picker request is still
            // outstanding.
            if (state == null) {
                val request = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "audio/*"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivityForResult(request, REQUEST)
            }
        }

        override fun onActivityResult(code: Int, result: Int, data: Intent?) {
            super.onActivityResult(code, result, data)
            // Ignores results meant for other request codes.
            if (code != REQUEST) return
            val host = activity ?: return
            val uri = data?.data
            if (result == Activity.RESULT_OK && uri != null) {
                // "sounds" maps to HIT and anything else, such as "genrl", maps to GUN.
                val soundCategory = if (arguments?.getString("category") == "sounds") {
                    SoundCategory.HIT
                } else {
                    SoundCategory.GUN
                }
                // The coroutine runs in an application-wide scope, so the import continues after
                // this fragment is removed below.
                NetworkRuntime.applicationScope.launch {
                    runCatching {
                        LocalSoundRepository(host).import(uri, soundCategory)
                        // Runs only if the import did not throw; a throw from the callback also
                        // reaches onFailure.
                        imported?.invoke()
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            NeizzirToast.show(host, it.message, 1)
                        }
                    }
                    imported = null
                }
            }
            // The fragment is removed after success, cancellation or an empty result alike.
            host.fragmentManager
                .beginTransaction()
                .remove(this)
                .commitAllowingStateLoss()
        }
    }

    private const val REQUEST = 4681
    /**
     * Same tag both detects an existing picker and adds a new one.
     */
    private const val TAG = "kolson-custom-picker"
}
