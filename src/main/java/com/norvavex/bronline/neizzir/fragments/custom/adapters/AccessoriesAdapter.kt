/*
 * Shows one card per accessory pack id, reusing a media-card layout with the player and play
 * button hidden so only a still image shows. Each bind has MediaCard load a preview from a local
 * file in logosDir or from a remote path, both built from the pack id, and sets the button to pass
 * that id to onDownload. Recycled holders have their preview cleared before they are reused.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.google.android.material.button.MaterialButton
import java.io.File

class AccessoriesAdapter(
    private val items: List<String>,
    private val logosDir: File,
    private val onDownload: (String) -> Unit
) : RecyclerView.Adapter<AccessoriesAdapter.VH>() {

    inner class VH(item: View) : RecyclerView.ViewHolder(item) {
        private val image: ImageView = item.findViewById(R.id.neizzir20_media_image)
        private val playerView: View = item.findViewById(R.id.neizzir20_player_view)
        private val playBtn: FrameLayout = item.findViewById(R.id.neizzir20_play_btn)
        private val title: TextView = item.findViewById(R.id.neizzir20_media_title)
        private val desc: TextView = item.findViewById(R.id.neizzir20_media_desc)
        private val button: MaterialButton = item.findViewById(R.id.neizzir20_media_btn)

        fun bind(packId: String) {
            title.text = "Аксессуар #$packId"
            // These views are set on every bind, so the card shows only the image whatever the
            // layout's defaults are.
            desc.isVisible = true
            desc.text = "Выберите модель для замены после нажатия"
            playerView.isVisible = false
            playBtn.isVisible = false
            image.isVisible = true

            // Both names come from the pack id: for packId "7" the local file is logosDir/7.pngg
            // and the remote path is accessories/7/logo.pngg.
            val logoLocal = File(logosDir, "$packId.pngg")
            val logoPath = "accessories/$packId/logo.pngg"
            MediaCard.loadPreview(image, logoLocal, logoPath, title.text.toString())

            MediaCard.setAction(button, MediaCard.Action.DOWNLOAD)
            // The listener captures this bind's packId, so a reused holder reports the item it
            // currently shows.
            button.setOnClickListener {
                onDownload.invoke(packId)
            }
        }

        fun clear() = MediaCard.clearPreview(image)
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.neizzir20_item_custom_media, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // Clearing the preview here stops a recycled card from briefly showing the previous pack's
        // image.
        holder.clear()
    }

    override fun getItemCount() = items.size
}
