/*
 * Lists color folders as compact rows and ends with one "add color" card built in code. The last
 * position is always the add card and calls onAddColor. Every other position binds a folder: its
 * color.txt tints a preview swatch. Its install icon calls onSelect only when the folder holds at
 * least one .btx file, and shows a toast otherwise. replaceData swaps the folder list and rebinds
 * every row.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.google.android.material.card.MaterialCardView
import java.io.File

class MapColorsAdapter(
    private val context: Context,
    private var folders: List<File>,
    private val onSelect: (File) -> Unit,
    private val onAddColor: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes. TYPE_ADD marks only the one extra position after the last folder.
     */
    private val TYPE_ADD = 2
    private val TYPE_ITEM = 1

    override fun getItemCount(): Int {
        // The extra item is the add card, so an empty folder list still gives a count of 1.
        return folders.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 folders, positions 0 to 2 are TYPE_ITEM and position 3 is TYPE_ADD.
        return if (position == folders.size) TYPE_ADD else TYPE_ITEM
    }

    fun replaceData(newFolders: List<File>) {
        folders = newFolders
        // There is no diffing, so every row, including the add card, is rebound after a swap.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ADD) {
            val view = createAddButton(parent)
            AddVH(view)
        } else {
            val v = LayoutInflater.from(context).inflate(
                R.layout.neizzir20_item_custom_compact,
                parent,
                false
            )
            ItemVH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is AddVH -> holder.bind()

            is ItemVH -> {
                // ItemVH only gets positions below folders.size, and this guard keeps the index
                // inside the list.
                if (position < folders.size) {
                    holder.bind(folders[position])
                }
            }
        }
    }

    // -------------------------
    // добавить цвет
    // -------------------------

    private fun createAddButton(parent: ViewGroup): View {

        // The add card is built in code, with sizes given in dp: 56dp tall, 14dp corner radius and
        // a 1dp stroke.
        val view = MaterialCardView(context)

        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(56)
        )

        view.radius = dpToPx(14).toFloat()
        view.cardElevation = 0f

        // An ARGB hex value: white at a low alpha, so the card is a faint translucent fill.
        view.setCardBackgroundColor(android.graphics.Color.parseColor("#12FFFFFF"))

        view.strokeWidth = dpToPx(1)
        view.strokeColor = android.graphics.Color.parseColor("#00E5CC")

        val content = FrameLayout(context)

        content.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val plus = TextView(context)
        plus.text = "Добавить цвет"
        plus.setTextColor(android.graphics.Color.parseColor("#00E5CC"))
        plus.textSize = 14f
        plus.gravity = android.view.Gravity.CENTER

        // mutate() keeps the tint below from changing other users of the same drawable resource.
        val icon =
            AppCompatResources.getDrawable(context, R.drawable.neizzir19_ic_add)?.mutate()

        // If the drawable cannot be loaded, the card shows only the text.
        icon?.run {
            // setCompoundDrawablesRelative uses the drawable's own bounds, so without setBounds
            // the icon has no size and does not show.
            setBounds(0, 0, dpToPx(18), dpToPx(18))
            setTint(android.graphics.Color.parseColor("#00E5CC"))
            plus.setCompoundDrawablesRelative(this, null, null, null)
            plus.compoundDrawablePadding = dpToPx(6)
        }

        content.addView(
            plus,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            )
        )

        view.addView(content)

        return view
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated, not rounded. At density 2.75, 18dp gives 49.5, which becomes 49
        // px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    inner class AddVH(item: View) : RecyclerView.ViewHolder(item) {

        fun bind() {

            // The listener is set again on each bind and always calls the same onAddColor
            // callback.
            itemView.setOnClickListener {
                onAddColor()
            }
        }
    }

    inner class ItemVH(item: View) : RecyclerView.ViewHolder(item) {

        private val idText: TextView = item.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = item.findViewById(R.id.neizzir20_item_title)

        private val previewCard: MaterialCardView =
            item.findViewById(R.id.neizzir20_preview_card)

        private val preview: ImageView =
            item.findViewById(R.id.neizzir20_item_preview)

        private val installBtn: ImageView =
            item.findViewById(R.id.neizzir20_item_install)

        fun bind(folder: File) {

            idText.text = folder.name
            title.text = "Карта #${folder.name}"

            // readColor always returns text starting with "#", but the rest may still be invalid.
            val hex = readColor(folder)

            // Invalid text such as "#zz" makes parseColor throw, and the swatch falls back to
            // white.
            val colorInt = try {
                android.graphics.Color.parseColor(hex)
            } catch (e: Throwable) {
                android.graphics.Color.WHITE
            }

            // OR-ing in the alpha byte forces full opacity. "#00112233" shows as opaque #112233,
            // while 6-digit colors are already opaque.
            val finalColor = colorInt or 0xFF000000.toInt()

            // The preview card is made visible on every bind, whatever state it was in before.
            previewCard.visibility = View.VISIBLE
            preview.setImageDrawable(GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(finalColor)
                // GradientDrawable's cornerRadius is in pixels, so this radius does not scale with
                // density.
                cornerRadius = 8f
            })

            installBtn.setOnClickListener {

                // The folder is listed at click time, so .btx files added after binding count. The
                // match ignores case, so "A.BTX" passes, and listFiles gives null if the folder
                // cannot be listed.
                val files = folder.listFiles { _, n ->
                    n.endsWith(".btx", true)
                }

                val hasBtx = files != null && files.isNotEmpty()

                if (!hasBtx) {

                    NeizzirToast.show(
                        context,
                        "Нет .btx файлов",
                        Toast.LENGTH_SHORT
                    )

                    return@setOnClickListener
                }

                // This is reached only when at least one .btx file was found.
                onSelect(folder)
            }
        }

        /**
         * Reads the color from color.txt. A missing or blank file gives "#FFFFFF", and a value
         * without "#" gets one, so "ff0000" becomes "#ff0000".
         */
        private fun readColor(folder: File): String {

            val f = File(folder, "color.txt")

            if (!f.exists()) return "#FFFFFF"

            val txt = f.readText().trim()

            return if (txt.isNotEmpty()) {
                if (txt.startsWith("#")) txt else "#$txt"
            } else {
                "#FFFFFF"
            }
        }
    }
}
