/*
 * Shows remote font items as compact rows with the item id, a label built from the id, a network
 * preview thumbnail, a view button and an install button. An install click hands the item and the
 * folder from the caller's localFolderFor to onInstall. The view button opens the single preview
 * image as a full URL from RemoteCustomIndex, or shows a toast when the item has no preview path.
 * Rows use stable ids taken from the item id, and their preview is cleared when they are recycled.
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

class FontsAdapter(
    private val context: Context,
    private val items: List<RemoteCustomItem>,
    private val localFolderFor: (RemoteCustomItem) -> File,
    private val onInstall: (RemoteCustomItem, File) -> Unit
) : RecyclerView.Adapter<FontsAdapter.VH>() {
    private val density = context.resources.displayMetrics.density
    /**
     * This is 52 dp rounded to the nearest pixel: at density 3.0, 156 + 0.5 = 156.5 truncates to
     * 156. The value is used as the square preview size.
     */
    private val previewSizePx = (52 * density + 0.5f).toInt()

    init {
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
        holder.clear()
    }

    override fun getItemCount(): Int = items.size
    /**
     * The hash of the id string gives the stable id that setHasStableIds needs, so equal ids
     * always give equal stable ids.
     */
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
            title.text = "Шрифт #${item.id}"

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
                // Clearing here stops a reused row from showing the previous font's preview when
                // this item has none.
                clear()
            }

            eyeBtn.visibility = View.VISIBLE
            eyeBtn.setOnClickListener {
                // previewPath was captured at bind time, so the click checks the same value the
                // thumbnail used.
                if (previewPath != null) {
                    DialogUtils.showImageDialog(
                        context,
                        RemoteCustomIndex.fileUrl(previewPath),
                        "Предпросмотр шрифта"
                    )
                } else {
                    NeizzirToast.show(context, "Превью недоступно", 0)
                }
            }

            val folder = localFolderFor(item)
            // The folder is computed during bind, not at click time.
            installBtn.setOnClickListener { onInstall(item, folder) }
        }

        fun clear() {
            NetworkImages.clear(preview)
        }
    }
}
