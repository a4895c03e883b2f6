package com.norvavex.bronline.neizzir.fragments.sborks.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.norvavex.bronline.neizzir.fragments.sborks.FaqFolderSoundLoader
import com.norvavex.bronline.neizzir.fragments.sborks.NeizzirSborksFragment
import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData
import com.norvavex.bronline.neizzir.fragments.sborks.util.TextLoader
import com.norvavex.bronline.neizzir.network.Endpoint
import com.norvavex.bronline.neizzir.network.EndpointGroup
import com.norvavex.bronline.neizzir.network.NetworkRuntime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Dialogs of the builds tab: FAQ (text, sounds, video), subscription hint and download progress.
 * A build's FAQ lives in its NEIZZIR/FAQ folder on the content server (faq.txt, sound*.mp3,
 * video.mp4).
 */
object Dialogs {

    fun showFaqDialog(
        context: Context,
        encodedFolderName: String,
        folderName: String,
        folder: FolderData,
        onPlayVideo: (String) -> Unit
    ) {
        val relativeFolder = "/download2/$encodedFolderName/NEIZZIR/FAQ"
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            text = "Загрузка описания..."
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(context)
            .setTitle(folderName)
            .setView(ScrollView(context).apply { addView(text) })
            .setPositiveButton("Видео") { _, _ -> onPlayVideo(relativeFolder) }
            .setNeutralButton("Звуки") { _, _ ->
                // The sound loader reports through the builds tab, so it runs in that tab's scope.
                val fragment = (context as? FragmentActivity)?.supportFragmentManager?.fragments
                    ?.firstNotNullOfOrNull { it as? NeizzirSborksFragment }
                fragment?.viewLifecycleOwner?.lifecycleScope?.launch {
                    FaqFolderSoundLoader(relativeFolder, fragment).loadAndPlay()
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
        val url = NetworkRuntime.router.urlFor(EndpointGroup.KOLSON, "$relativeFolder/faq.txt").toString()
        TextLoader.loadTextFromServer(url, "Загрузок: ${folder.downloadCount} · Лайков: ${folder.likeCount}") { loaded ->
            text.post { text.text = loaded }
        }
    }

    @OptIn(UnstableApi::class)
    fun playFaqVideo(context: Context, relativeFolder: String) {
        val path = "${relativeFolder.trimEnd('/')}/video.mp4"
        val player = ExoPlayer.Builder(context).build()
        val endpoint = NetworkRuntime.router.preferredEndpoint(EndpointGroup.KOLSON)
        val currentEndpoint = Ref.ObjectRef<Endpoint>().apply { element = endpoint }
        player.addListener(ShowRoutedVideoDialogListener(currentEndpoint, Ref.BooleanRef(), player, path))
        Dialog(context).apply {
            setContentView(PlayerView(context).apply { this.player = player })
            setOnDismissListener { player.release() }
        }.show()
        showRoutedVideoDialogPlay(currentEndpoint, path, player, endpoint, 0L)
    }

    fun showSubscriptionDialog(context: Context, link: String) {
        AlertDialog.Builder(context)
            .setTitle("Нужна подписка")
            .setMessage("Чтобы скачать сборку, подпишитесь на канал автора.")
            .setPositiveButton("Открыть канал") { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    fun createDownloadDialog(context: Context): DownloadDialogUi {
        val dialog = Dialog(context)
        val pad = (24 * context.resources.displayMetrics.density).toInt()
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val textView = TextView(context).apply {
            text = "0%"
            gravity = Gravity.CENTER
        }
        val cancelButton = MaterialButton(context).apply { text = "Отмена" }
        dialog.setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.parseColor("#1A1A1F"))
            addView(TextView(context).apply {
                text = "Загрузка сборки..."
                setTextColor(Color.WHITE)
            })
            addView(progressBar)
            addView(textView.apply { setTextColor(Color.WHITE) })
            addView(cancelButton)
        })
        dialog.setCancelable(false)
        return DownloadDialogUi(dialog, progressBar, textView, cancelButton)
    }
}
