/*
 * Lists skin ids as media cards, each with a title and a preview handled by MediaCard. The preview
 * prefers a local logo in logosDir and otherwise uses a CDN path. The download button passes the
 * skin id to onDownload. A recycled holder has its preview cleared.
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

internal class SkinsAdapter(
    private val items: List<String>,
    private val logosDir: File,
    private val onDownload: (String) -> Unit
) : RecyclerView.Adapter<SkinsAdapter.VH>() {
    inner class VH(item: View) : RecyclerView.ViewHolder(item) {
        private val image: ImageView = item.findViewById(R.id.neizzir20_media_image)
        private val title: TextView = item.findViewById(R.id.neizzir20_media_title)
        private val btn: MaterialButton = item.findViewById(R.id.neizzir20_media_btn)
        fun bind(skinId: String) {
            title.text = "Скин #$skinId"
            // Both image sources are derived from the skin id; for id 12 they are logosDir/12.jpgg
            // and skins/12/logo.jpgg. The title text just set is passed along with them.
            MediaCard.loadPreview(
                image = image,
                localFile = File(logosDir, "$skinId.jpgg"),
                cdnPath = "skins/$skinId/logo.jpgg",
                title = title.text.toString()
            )
            // The action is set on every bind because holders are reused across rows.
            MediaCard.setAction(btn, MediaCard.Action.DOWNLOAD)
            btn.setOnClickListener { onDownload(skinId) }
        }
        fun clear() {
            MediaCard.clearPreview(image)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // The parent's context is used because this adapter keeps no Context of its own.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.neizzir20_item_custom_media, parent, false)
        return VH(v)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.clear()
    }
    override fun getItemCount(): Int = items.size
}
