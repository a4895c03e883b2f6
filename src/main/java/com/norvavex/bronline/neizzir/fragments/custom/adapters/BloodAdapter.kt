/*
 * Lists blood items as compact rows, each with a square centre-cropped thumbnail loaded from the
 * CDN, an eye button that opens the full preview URL in a dialog, and an install button that
 * passes the item and its local folder to onItemSelected. setPreviewButtonVisibility shows or
 * hides every eye button together by storing a flag that bind reads and then rebinding all rows.
 * Row ids are the hash of each item's id string, and recycled rows have their image cleared.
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
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.DialogUtils
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomIndex
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import com.norvavex.bronline.neizzir.network.NetworkImages
import com.google.android.material.card.MaterialCardView
import java.io.File

class BloodAdapter(
    private val context: Context,
    private val items: List<RemoteCustomItem>,
    private val localFolderFor: (RemoteCustomItem) -> File,
    private val onItemSelected: (RemoteCustomItem, File) -> Unit
) : RecyclerView.Adapter<BloodAdapter.VH>() {

    /**
     * Stable ids come from getItemId, so two items with equal id strings get the same row id.
     */
    init { setHasStableIds(true) }
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val idText: TextView = itemView.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = itemView.findViewById(R.id.neizzir20_item_title)
    private val previewCard: MaterialCardView = itemView.findViewById(R.id.neizzir20_preview_card)
    private val preview: ImageView = itemView.findViewById(R.id.neizzir20_item_preview)
        private val eyeBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_eye)
        private val installBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_install)
        fun bind(item: RemoteCustomItem) {
            idText.text = item.id
            title.text = "Кровь #${item.id}"
            previewCard.visibility = View.VISIBLE
            val path = item.previewPath
            // Loads a square previewSizePx image, centre-cropped.
            if (path != null) {
                val sizePx = previewSizePx
                NetworkImages.loadCdn(preview, path, sizePx, sizePx, centerCrop = true)
            } else {
                // With no preview path the image is cleared, so a reused holder does not keep
                // another item's picture; the card itself stays visible.
                clear()
            }
            // The flag is read only at bind time, which is why the setter must trigger a rebind
            // for the change to show.
            eyeBtn.visibility = if (previewVisible) View.VISIBLE else View.GONE
            eyeBtn.setOnClickListener {
                // The dialog loads the full file URL for the same path as the thumbnail; a missing
                // path shows a toast instead.
                if (path != null) DialogUtils.showImageDialog(context, RemoteCustomIndex.fileUrl(path), "Превью крови") else NeizzirToast.show(context, "Превью недоступно", 0)
            }
            val folder = localFolderFor.invoke(item)
            installBtn.setOnClickListener { onItemSelected.invoke(item, folder) }
        }
        fun clear() { NetworkImages.clear(preview) }
    }

    private var previewVisible: Boolean = true
    /**
     * Converts 52dp to pixels with rounding: at density 2.625, 52 * 2.625 = 136.5, plus 0.5 gives
     * 137 px.
     */
    private val previewSizePx: Int = (52 * context.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Rebinds only when the value really changes, so repeated calls with the same value cost
     * nothing.
     */
    fun setPreviewButtonVisibility(v: Boolean) { if (previewVisible != v) { previewVisible = v; notifyDataSetChanged() } }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(context).inflate(R.layout.neizzir20_item_custom_compact, parent, false)
        return VH(v)
    }
    override fun onBindViewHolder(holder: VH, position: Int) { holder.bind(items[position]) }
    /**
     * Cancels or clears the thumbnail when a row is recycled so it is not shown on the next item
     * bound there.
     */
    override fun onViewRecycled(holder: VH) { super.onViewRecycled(holder); holder.clear() }
    override fun getItemCount(): Int = items.size
    /**
     * Equal id strings always give the same value here, since the value is the string's hashCode
     * widened to Long.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()
}
