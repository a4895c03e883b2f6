package com.norvavex.bronline.game.gui.craftsystem.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CraftPlaceItemBinding

/**
 * CraftMaterialPlaceAdapter - адаптер для отображения списка мест получения материалов.
 *
 * @property places - список строк с местами получения материалов
 */
@Deprecated("Старая реализация")
class CraftMaterialPlaceAdapter(
    val places: List<String>
) : RecyclerView.Adapter<CraftMaterialPlaceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CraftPlaceItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(places[position])
    }

    override fun getItemCount(): Int {
        return places.size
    }

    /**
     * ViewHolder - класс для хранения и отображения отдельного элемента списка мест.
     *
     * @property binding - объект привязки для элемента списка
     */
    class ViewHolder(
        val binding: CraftPlaceItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The root view itself is the text view.
         */
        fun bind(place: String) {
            // The place string is inserted into the craft_dialog_info_place_text format string, so
            // each row shows one source of the material.
            binding.root.text = binding.root.context.getString(R.string.craft_dialog_info_place_text, place)
        }
    }
}
