/*
 * Shows two fixed foliage options, transparent and colored, as compact rows, and sends an install
 * click on either row to the matching caller callback. Only the colored row shows a preview: a
 * rounded rectangle filled with the current color. The caller changes that color through
 * updateColor, and it is always drawn fully opaque.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.google.android.material.card.MaterialCardView

class FoliageAdapter(
    private val context: Context,
    currentColor: Int,
    private val onInstallTransparent: () -> Unit,
    private val onInstallColored: () -> Unit
) : RecyclerView.Adapter<FoliageAdapter.VH>() {

    data class Item(
        val id: String,
        val title: String,
        val showsColor: Boolean
    )

    private val items = listOf(
        Item("1", "Прозрачная листва", false),
        Item("2", "Цветная листва", true)
    )
    /**
     * The alpha byte is forced to 0xFF and the other three bytes are kept, so a passed 0x00336699
     * becomes 0xFF336699.
     */
    private var selectedColor: Int = 0xFF000000.toInt() or currentColor

    fun updateColor(color: Int) {
        selectedColor = 0xFF000000.toInt() or color
        // Only the colored row displays the color, so only position 1 is rebound.
        notifyItemChanged(COLORED_POSITION)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(context).inflate(R.layout.neizzir20_item_custom_compact, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val idText: TextView = itemView.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = itemView.findViewById(R.id.neizzir20_item_title)
        private val previewCard: MaterialCardView = itemView.findViewById(R.id.neizzir20_preview_card)
        private val preview: ImageView = itemView.findViewById(R.id.neizzir20_item_preview)
        private val eyeBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_eye)
        private val installBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_install)

        fun bind(item: Item, position: Int) {
            idText.text = item.id
            title.text = item.title
            // Neither foliage row has an image gallery, so the view button is hidden on both.
            eyeBtn.visibility = View.GONE

            if (item.showsColor) {
                previewCard.visibility = View.VISIBLE
                preview.setImageDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f
                    setColor(selectedColor)
                    setStroke(1.dpToPx(), Color.parseColor("#2D2D35"))
                })
            } else {
                // Hiding the card and dropping the drawable stops a reused holder from carrying
                // the colored swatch onto the transparent row.
                previewCard.visibility = View.GONE
                preview.setImageDrawable(null)
            }

            // The action is picked by position, not by item id, so reordering the items would
            // change which callback each row calls. Any other position gets null, and clicks on it
            // do nothing.
            val action = when (position) {
                TRANSPARENT_POSITION -> onInstallTransparent
                COLORED_POSITION -> onInstallColored
                else -> null
            }
            installBtn.setOnClickListener { action?.invoke() }
            // A tap on the install button and a tap anywhere on the row run the same action.
            itemView.setOnClickListener { action?.invoke() }
        }
    }

    /**
     * Multiplies by density and truncates rather than rounds, so 1 dp at density 2.75 gives 2 px.
     */
    private fun Int.dpToPx(): Int = (this * context.resources.displayMetrics.density).toInt()

    private companion object {
        const val TRANSPARENT_POSITION = 0
        const val COLORED_POSITION = 1
    }
}
