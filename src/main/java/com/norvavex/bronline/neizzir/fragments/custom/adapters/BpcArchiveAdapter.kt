/*
 * Lists archive files in a RecyclerView and opens only the ones marked supported. replaceData
 * swaps in a whole new list and redraws every row. Each row reuses the shared browser item layout:
 * it shows a placeholder preview, hides the three action icons and dims unsupported entries.
 * Tapping either the row or its preview card passes the item to onOpen, but only when
 * item.supported is true.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcArchiveItem
import com.google.android.material.card.MaterialCardView

class BpcArchiveAdapter(
    private val context: Context,
    private val onOpen: (BpcArchiveItem) -> Unit
) : RecyclerView.Adapter<BpcArchiveAdapter.VH>() {

    /**
     * Holds the list passed to the latest replaceData call; it starts empty, so getItemCount
     * returns 0 until data arrives.
     */
    private var items: List<BpcArchiveItem> = emptyList()

    fun replaceData(newItems: List<BpcArchiveItem>) {
        items = newItems
        // No diffing is done, so every visible row is rebound after each replacement.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(context).inflate(R.layout.neizzir20_item_btx_browser, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card: MaterialCardView = itemView.findViewById(R.id.neizzir20_btx_item_card)
        private val idText: TextView = itemView.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = itemView.findViewById(R.id.neizzir20_item_title)
        private val subtitle: TextView = itemView.findViewById(R.id.neizzir20_item_subtitle)
        private val previewCard: MaterialCardView = itemView.findViewById(R.id.neizzir20_preview_card)
        private val previewImage: ImageView = itemView.findViewById(R.id.neizzir20_item_preview)
        private val listenButton: ImageView = itemView.findViewById(R.id.neizzir20_item_listen)
        private val eyeButton: ImageView = itemView.findViewById(R.id.neizzir20_item_eye)
        private val installButton: ImageView = itemView.findViewById(R.id.neizzir20_item_install)

        fun bind(item: BpcArchiveItem, position: Int) {
            // Shows a 1-based position, so the first row reads "1".
            idText.text = (position + 1).toString()
            title.text = item.file.name
            subtitle.isVisible = true
            // The folder part drops everything from the last '/': "textures/ui/a.btx" gives
            // "textures/ui", and a path with no '/' falls back to "textures". Size uses integer
            // division, so 1500 bytes shows as 1 KB and anything under 1024 shows 0 KB.
            subtitle.text = "${item.relativePath.substringBeforeLast('/', "").ifEmpty { "textures" }} | ${item.sizeBytes / 1024} KB | ${if (item.supported) "BTX: ${item.textureCount}" else "unsupported"}"
            previewCard.isVisible = true
            previewCard.alpha = if (item.supported) 1f else 0.45f
            previewImage.setImageResource(R.drawable.neizzir20_ic_empty_folder)
            // Holders are recycled and the layout has these icons, so they are hidden again on
            // every bind rather than left as whatever state they had before.
            listenButton.isVisible = false
            eyeButton.isVisible = false
            installButton.isVisible = false
            // Unsupported entries get a darker background and a grey stroke, and their preview
            // card is drawn at 45% opacity above.
            card.setCardBackgroundColor(Color.parseColor(if (item.supported) "#1A1A1F" else "#121217"))
            card.strokeColor = Color.parseColor(if (item.supported) "#2D2D35" else "#333333")
            card.strokeWidth = 1
            // Listeners are reattached on each bind so a recycled holder captures the current
            // item; taps on unsupported items do nothing.
            previewCard.setOnClickListener { if (item.supported) onOpen(item) }
            itemView.setOnClickListener { if (item.supported) onOpen(item) }
        }
    }
}
