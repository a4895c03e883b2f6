/*
 * Shows remote button items as compact rows, each with the item id, a label built from the id, a
 * network preview thumbnail, a view button and an install button. An install click passes the item
 * and the folder from the caller's localFolderFor to onItemSelected. The view button opens a grid
 * of full image URLs built through RemoteCustomIndex. When a row is recycled, its preview is
 * cleared before the holder is reused.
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

class ButtonsAdapter(
    private val context: Context,
    private val items: List<RemoteCustomItem>,
    private val localFolderFor: (RemoteCustomItem) -> File,
    private val onItemSelected: (RemoteCustomItem, File) -> Unit
) : RecyclerView.Adapter<ButtonsAdapter.VH>() {
    private val density = context.resources.displayMetrics.density
    /**
     * This is 52 dp rounded to the nearest pixel by adding 0.5 before truncating: at density
     * 2.625, 136.5 + 0.5 gives 137 px. The value is used as both width and height for preview
     * loads.
     */
    private val previewSizePx = (52 * density + 0.5f).toInt()

    init {
        // Stable ids come from getItemId, so an item's id has to stay constant while its row is
        // shown.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(context).inflate(R.layout.neizzir20_item_custom_compact, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // Clearing the preview here means the next bind starts from an empty preview.
        holder.clear()
    }

    override fun getItemCount(): Int = items.size
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val idText: TextView = itemView.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = itemView.findViewById(R.id.neizzir20_item_title)
        private val previewCard: MaterialCardView =
            itemView.findViewById(R.id.neizzir20_preview_card)
        private val preview: ImageView = itemView.findViewById(R.id.neizzir20_item_preview)
        private val eyeBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_eye)
        private val installBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_install)

        fun bind(item: RemoteCustomItem) {
            idText.text = item.id
            title.text = "Кнопки #${item.id}"

            previewCard.visibility = View.VISIBLE
            val previewPath = item.previewPath
            if (previewPath != null) {
                NetworkImages.loadCdn(
                    preview,
                    previewPath,
                    previewSizePx,
                    previewSizePx,
                    true
                )
            } else {
                // Without a preview path, a reused row would still show the earlier item's image,
                // so the preview is cleared.
                clear()
            }

            eyeBtn.visibility = View.VISIBLE
            eyeBtn.setOnClickListener { showImageDialog(item) }

            // The folder is resolved once at bind time and captured, so a click uses the folder
            // from the row's last bind.
            val folder = localFolderFor(item)
            installBtn.setOnClickListener { onItemSelected(item, folder) }
        }

        private fun showImageDialog(item: RemoteCustomItem) {
            // Only the first 24 image paths are turned into full URLs, so an item with 30 paths
            // shows 24 images.
            val imageUrls = RemoteCustomIndex.imagePaths(item).take(24).map { path ->
                RemoteCustomIndex.fileUrl(path)
            }
            if (imageUrls.isEmpty()) {
                NeizzirToast.show(context, "Нет изображений", 0)
                return
            }

            DialogUtils.showGridImageDialog(context, imageUrls, "Превью кнопок")
        }

        fun clear() {
            NetworkImages.clear(preview)
        }
    }
}
