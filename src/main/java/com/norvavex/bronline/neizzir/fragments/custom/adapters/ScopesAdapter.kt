/*
 * Shows remote custom items as compact rows, each with its id, a title built from that id and a
 * preview image loaded from the network. Each bind resolves the item's local folder through
 * localFolderFor. Tapping the row or its install icon passes both the item and that folder to
 * onItemSelected. A recycled holder has its preview cleared, so images from one item do not linger
 * on another.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import com.norvavex.bronline.neizzir.network.NetworkImages
import com.google.android.material.card.MaterialCardView
import java.io.File

internal class ScopesAdapter(
    private val context: Context,
    private val items: List<RemoteCustomItem>,
    private val localFolderFor: (RemoteCustomItem) -> File,
    private val onItemSelected: (RemoteCustomItem, File) -> Unit
) : RecyclerView.Adapter<ScopesAdapter.VH>() {
    /**
     * Converts 52 dp to pixels, rounding by adding 0.5 before truncating; at density 1.5 this
     * gives 78 + 0.5 = 78.5, so 78.
     */
    private val previewSizePx =
        (52f * context.resources.displayMetrics.density + 0.5f).toInt()
    init {
        // Set in init because stable ids must be chosen before any observer registers. The ids
        // come from getItemId below.
        setHasStableIds(true)
    }
    inner class VH(item: View) : RecyclerView.ViewHolder(item) {
        private val idText: TextView = item.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = item.findViewById(R.id.neizzir20_item_title)
        private val previewCard: MaterialCardView = item.findViewById(R.id.neizzir20_preview_card)
        private val preview: ImageView = item.findViewById(R.id.neizzir20_item_preview)
        private val installBtn: ImageView = item.findViewById(R.id.neizzir20_item_install)
        fun bind(item: RemoteCustomItem) {
            idText.text = item.id
            title.text = "Прицел #${item.id}"
            previewCard.visibility = View.VISIBLE
            // A null previewPath falls through to clear(), so a reused holder does not keep the
            // previous item's image.
            item.previewPath?.let {
                NetworkImages.loadCdn(
                    view = preview,
                    relativePath = it,
                    width = previewSizePx,
                    height = previewSizePx,
                    centerCrop = true
                )
            } ?: clear()
            // The folder is resolved once per bind, and both click listeners capture the same
            // value.
            val folder = localFolderFor(item)
            installBtn.setOnClickListener { onItemSelected(item, folder) }
            itemView.setOnClickListener { onItemSelected(item, folder) }
        }
        fun clear() {
            NetworkImages.clear(preview)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.neizzir20_item_custom_compact, parent, false)
        return VH(v)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
    /**
     * Clearing on recycle releases the preview load tied to this holder before it is bound to
     * another item.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.clear()
    }
    override fun getItemCount(): Int = items.size
    /**
     * The stable id is the item id's String hashCode widened to Long, so the same id always maps
     * to the same row id across updates.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()
}
