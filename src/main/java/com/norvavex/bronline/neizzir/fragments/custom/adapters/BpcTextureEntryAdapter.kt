/*
 * Lists the textures inside an archive and shows a lazily built preview for each. A row bound
 * while its entry is in the Loading state calls onNeedPreview. When the owner later pushes a list
 * with Ready or Failed states through replaceData, the rebind shows the PNG or a faded blank.
 * Selection is shown as a "+" marker and a cyan-tinted card. A tap opens an entry, a long press
 * toggles its selection, and the two visible icons call onExport and onReplace.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.btx.BpcTextureEntry
import com.norvavex.bronline.neizzir.fragments.custom.btx.PreviewState
import com.google.android.material.card.MaterialCardView

class BpcTextureEntryAdapter(
    private val context: Context,
    private val onOpen: (BpcTextureEntry) -> Unit,
    private val onExport: (BpcTextureEntry) -> Unit,
    private val onReplace: (BpcTextureEntry) -> Unit,
    private val onToggleSelection: (BpcTextureEntry) -> Unit,
    private val onNeedPreview: (BpcTextureEntry) -> Unit
) : RecyclerView.Adapter<BpcTextureEntryAdapter.VH>() {

    /**
     * Replaced wholesale by replaceData; empty until the first call.
     */
    private var items: List<BpcTextureEntry> = emptyList()

    fun replaceData(newItems: List<BpcTextureEntry>) {
        items = newItems
        // Every visible row is rebound, which is also how updated preview states reach the screen.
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

        fun bind(item: BpcTextureEntry, position: Int) {
            // Selected rows show "+" in place of their 1-based number.
            idText.text = if (item.isSelected) "+" else (position + 1).toString()
            title.text = item.displayName
            subtitle.isVisible = true
            subtitle.text = buildString {
                // "textures/ui/icon.btx" gives "textures/ui"; a path without '/' shows "archive
                // root". The size is integer KB, so 2047 bytes reads "1 KB".
                append(item.archivePath.substringBeforeLast('/', "").ifEmpty { "archive root" })
                append(" | ")
                append(item.sizeBytes / 1024)
                append(" KB")
                // Appends a status suffix matching the preview state, such as "preview building"
                // while Loading.
                when (item.previewState) {
                    PreviewState.Loading -> append(" | preview building")
                    is PreviewState.Ready -> append(" | preview ready")
                    is PreviewState.Failed -> append(" | preview unavailable")
                }
            }
            previewCard.isVisible = true
            // The listen and install icons are repurposed here as export (download icon) and
            // replace (edit icon); the eye icon stays hidden.
            listenButton.isVisible = true
            eyeButton.isVisible = false
            installButton.isVisible = true
            listenButton.setImageResource(R.drawable.neizzir20_ic_download)
            installButton.setImageResource(R.drawable.neizzir19_ic_edit)
            listenButton.setColorFilter(Color.parseColor("#00E5CC"))
            installButton.setColorFilter(Color.parseColor("#00E5CC"))
            // The 8-digit colour is ARGB, so the selected background is the cyan accent at alpha
            // 0x1A (about 10%). The selected stroke also doubles to width 2.
            card.setCardBackgroundColor(Color.parseColor(if (item.isSelected) "#1A00E5CC" else "#1A1A1F"))
            card.strokeColor = Color.parseColor(if (item.isSelected) "#00E5CC" else "#2D2D35")
            card.strokeWidth = if (item.isSelected) 2 else 1

            when (val state = item.previewState) {
                PreviewState.Loading -> {
                    // The image is cleared so a recycled holder does not show another entry's
                    // preview.
                    previewImage.setImageResource(android.R.color.transparent)
                    previewCard.alpha = 0.45f
                    // Ask the owner to build the preview for this entry
                    onNeedPreview(item)
                }
                is PreviewState.Ready -> {
                    // Decodes the PNG synchronously during bind; if decodeFile returns null
                    // (missing or unreadable file), the preview falls back to transparent.
                    BitmapFactory.decodeFile(state.pngFile.absolutePath)?.let { previewImage.setImageBitmap(it) }
                        ?: previewImage.setImageResource(android.R.color.transparent)
                    previewCard.alpha = 1f
                }
                is PreviewState.Failed -> {
                    previewImage.setImageResource(android.R.color.transparent)
                    // Opacity marks the state: 1 when ready, 0.45 while loading, 0.25 when failed.
                    previewCard.alpha = 0.25f
                }
            }

            itemView.setOnClickListener { onOpen(item) }
            itemView.setOnLongClickListener {
                onToggleSelection(item)
                // Returning true consumes the long press, so the click listener does not also open
                // the entry.
                true
            }
            // The preview card opens the entry just like the row, while the two icons route to
            // export and replace.
            previewCard.setOnClickListener { onOpen(item) }
            listenButton.setOnClickListener { onExport(item) }
            installButton.setOnClickListener { onReplace(item) }
        }
    }
}
