package com.norvavex.bronline.game.gui.craftsystem.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CraftMaterialItemBinding
import com.norvavex.bronline.game.gui.craftsystem.GUICraftSystem
import com.norvavex.bronline.game.gui.craftsystem.data.CraftMaterialObj
import com.norvavex.bronline.game.gui.craftsystem.renderItem
import com.norvavex.bronline.game.gui.craftsystem.viewmodel.CraftSystemViewModel

/**
 * CraftMaterialsAdapter - адаптер для отображения списка материалов крафт-системы.
 *
 * @property mainRoot - ссылка на родительский класс GUICraftSystem
 * @property materialsList - список материалов, доступных для крафта
 * @property craftSystemViewModel - ViewModel для управления данными предметов
 */
@Deprecated("Старая реализация")
class CraftMaterialsAdapter(
    val mainRoot: GUICraftSystem,
    val materialsList: List<CraftMaterialObj>,
    val craftSystemViewModel: CraftSystemViewModel?
) : RecyclerView.Adapter<CraftMaterialsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CraftMaterialItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return materialsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(materialsList[position])
    }

    /**
     * ViewHolder - класс для хранения и отображения отдельного элемента списка материалов.
     *
     * @property binding - объект привязки для элемента списка
     */
    inner class ViewHolder(
        val binding: CraftMaterialItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        // обновляет отображение материала и его состояние для крафта
        fun bind(material: CraftMaterialObj) {
            // The returned bitmap is stored on the material and passed back in on the next bind.
            material.thingBitmap = renderItem(material.thingBitmap, material.materialId, material.modelId, binding.craftMaterialImage)

            // устанавливаем текущее значение у материала
            binding.craftMaterialProgressValue.text = binding.root.context.getString(R.string.common_number_current_number_max, material.currentValue, material.maxValue)

            // на последнем элементе проверяем, хватает ли всех материалов для создания,
            // и обновляем состояние кнопки создания
            if (adapterPosition == materialsList.size - 1) {
                // updateButtonStatus scans the whole list, so it runs only when the last row is
                // bound.
                updateButtonStatus()
            }

            // A material is enough when currentValue is at least maxValue. For example, 5 of 5
            // counts, but 4 of 5 does not.
            val isEnough = material.currentValue >= material.maxValue

            // отображаем цвет у нужного фона в зависимости от наличия нужного количества материалов
            if (isEnough) {
                binding.craftMaterialProgressValue.background = ResourcesCompat.getDrawable(binding.root.context.resources, R.drawable.bg_rectangle_green_vgr_cr3, null)
            } else if (!isEnough) {
                binding.craftMaterialProgressValue.background = ResourcesCompat.getDrawable(binding.root.context.resources, R.drawable.bg_rectangle_red_vgr_cr3, null)
            }

            // обрабатываем нажатие на элемент материала
            binding.root.setOnClickListener {
                // устанавливаем выбранный материал в случае его нажатия
                craftSystemViewModel?.setMaterialObj(material)

                // отображаем диалоговое окно с информацией о материале
                mainRoot.showMaterialInfoDialog()
            }
        }
    }

    /**
     * Проверяет, достаточно ли материалов для создания, и обновляет состояние кнопки.
     */
    fun updateButtonStatus() {
        // True only when every material has enough. An empty list also gives true.
        val isThereAnythingLess = materialsList.all { it.currentValue >= it.maxValue }

        craftSystemViewModel?.setButtonActivator(isThereAnythingLess)
    }

    /**
     * Обновляет значение currentValue в materialsList на основе maxValue после создания предмета.
     */
    fun updateMaterialValue() {
        // Subtracts one craft's cost from each material, so current 7 with max 3 leaves 4. The
        // result goes negative if current was below max. Every row is rebound, so the last row's
        // bind rechecks the button.
        materialsList.indices.forEach { materialsItem ->
            materialsList[materialsItem].currentValue = (materialsList[materialsItem].currentValue - materialsList[materialsItem].maxValue)
            notifyItemChanged(materialsItem)
        }
    }
}
