/*
 * Shows one card per gun pack id. Each card gets a title, a preview image and a download button
 * whose click passes the id to onDownload. The preview comes from logosDir when that pack's file
 * exists there, and from a CDN path otherwise. onViewRecycled clears the preview so a reused row
 * drops the old image and click listener.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.google.android.material.button.MaterialButton
import java.io.File

class GunPuckAdapter(
    private val items: List<String>,
    private val logosDir: File,
    private val onDownload: (String) -> Unit
) : RecyclerView.Adapter<GunPuckAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.neizzir20_item_custom_media, parent, false
        )
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.clear()
    }

    override fun getItemCount() = items.size

    inner class VH(item: View) : RecyclerView.ViewHolder(item) {
        private val image: ImageView = item.findViewById(R.id.neizzir20_media_image)
        private val title: TextView = item.findViewById(R.id.neizzir20_media_title)
        private val btn: MaterialButton = item.findViewById(R.id.neizzir20_media_btn)

        fun bind(packId: String) {
            // The title text set here is also passed to loadPreview as the preview dialog's title.
            title.text = "GunPack #$packId"
            // Both sources come from the same id. For packId "7" this reads logosDir/7.jpgg if it
            // exists, or else "gunpuck/7/logo.jpgg".
            MediaCard.loadPreview(
                image = image,
                localFile = File(logosDir, "$packId.jpgg"),
                cdnPath = "gunpuck/$packId/logo.jpgg",
                title = title.text.toString()
            )

            // The button always shows the download state here, whether or not the pack's preview
            // file exists locally.
            MediaCard.setAction(btn, MediaCard.Action.DOWNLOAD)

            // The lambda captures the packId of this bind, and rebinding replaces it.
            btn.setOnClickListener { onDownload(packId) }
        }

        fun clear() {
            MediaCard.clearPreview(image)
        }
    }
}
