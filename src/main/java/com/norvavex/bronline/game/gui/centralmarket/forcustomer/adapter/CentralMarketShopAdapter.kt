/*
 * Shows the items a market shop sells in a RecyclerView, one row per InvItems with its name, total
 * weight, count, price, a rendered preview and a buy button. updateItems swaps in the item list
 * and a price table keyed by each item's whoseItem, then rebinds every row. Each bind reuses a
 * bitmap from the shared itemRender cache, or calls Useful.renderItem when the bitmap is not
 * cached. A buy tap either opens changeValueDialog for stacks larger than one or asks the view
 * model to buy the whole stack. A single 500 ms lockout is shared across all rows.
 */
package com.norvavex.bronline.game.gui.centralmarket.forcustomer.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CentralMarketShopListItemBinding
import com.norvavex.bronline.game.core.utils.buildTypeMerge
import com.norvavex.bronline.game.gui.Useful
import com.norvavex.bronline.game.gui.centralmarket.ChangeValueDialog
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.viewModel.CentralMarketForCustomerViewModel
import com.norvavex.bronline.game.gui.getPriceWithDot
import com.norvavex.bronline.game.gui.inventory.data.InvItems

class CentralMarketShopAdapter(
    private val viewModel: CentralMarketForCustomerViewModel?,
    private val itemRender: ArrayMap<String, Bitmap>,
    private val changeValueDialog: ChangeValueDialog?
) : RecyclerView.Adapter<CentralMarketShopAdapter.ViewHolder>() {

    // данные для отображения
    private var itemsList: List<InvItems> = listOf()
    /**
     * Prices are looked up by item.whoseItem, not by list position, and a missing key reads as 0
     * through SparseIntArray.get.
     */
    private var itemPrice: SparseIntArray = SparseIntArray()
    /**
     * Reloaded on every bind and read when a button is tapped, so all rows share whichever
     * instance was loaded last.
     */
    private var anim: Animation? = null
    /**
     * Time of the last accepted buy tap, shared by every row; because it starts at 0, the first
     * tap always gets through.
     */
    private var blockTimer: Long = 0

    // обновляем данные и обновляем адаптер
    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(itemsList: List<InvItems>, itemPrice: SparseIntArray) {
        this.itemsList = itemsList
        this.itemPrice = itemPrice
        // Both fields are assigned before notifying, so rows that rebind afterwards read the new
        // list and the new prices together.
        notifyDataSetChanged()
    }

    // инфлейтим вью
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CentralMarketShopListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    // привязываем данные к вью
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = itemsList[position]
        holder.bind(currentItem)
    }

    // возвращаем размер списка
    override fun getItemCount(): Int = itemsList.size

    inner class ViewHolder(val binding: CentralMarketShopListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: InvItems) {

            anim = AnimationUtils.loadAnimation(binding.root.context, R.anim.button_click)

            // название, а для некоторых типов предметов ещё и номер
            binding.centralMarketShopListItemName.text = when (item.id) {
                // For id 58 the number shown is textIfException parsed as an Int, so that text
                // must be numeric here or toInt throws; id 134 shows modelid instead.
                58 -> binding.root.context.getString(R.string.common_string_with_number_values, buildTypeMerge(item._name, item._nameStore), item.textIfException.toInt())
                134 -> binding.root.context.getString(R.string.common_string_with_number_values, buildTypeMerge(item._name, item._nameStore), item.modelid)
                else -> buildTypeMerge(item._name, item._nameStore)
            }

            // задаем вес и количество предметов, количество показываем если их более 1
            binding.centralMarketShopListItemWeightParam.text =
                binding.root.resources.getString(R.string.central_market_weight_value, item.weight * item.itemsValue)
            // The weight text gets the stack total: for example, weight 2 with itemsValue 5 passes
            // 10.
            binding.centralMarketShopListItemValueParam.text =
                binding.root.resources.getString(R.string.common_number_things, item.itemsValue)
            // INVISIBLE rather than GONE keeps the row layout the same for single items.
            if (item.itemsValue > 1) binding.centralMarketShopListItemValueParam.visibility = TextView.VISIBLE
            else binding.centralMarketShopListItemValueParam.visibility = TextView.INVISIBLE

            // задаем стоимость
            binding.centralMarketShopListItemButtonApplyBuy.text =
                binding.root.resources.getString(R.string.common_string_with_ruble, getPriceWithDot(itemPrice.get(item.whoseItem)))

            // рендерю предмет
            val gender = if (item.id == 134) 2 else 0
            // Only id 134 uses gender 2 and one component; every other item uses 0 and 3.
            val componentCount = if (item.id == 134) 1 else 3
            // The cache key depends on the id: ids 59 and 81–83 are keyed by textIfException, and
            // all others by modelid as a string. When the key is not cached, the same renderItem
            // call is made with the cache map passed along.
            if (item.id == 59) {
                val render = itemRender.get(item.textIfException)
                if (render == null)
                    Useful.renderItem(
                        gender,
                        item.id,
                        item.modelid,
                        componentCount,
                        binding.centralMarketShopListItemRender,
                        item.x,
                        item.y,
                        item.z,
                        item.zoom,
                        item.shiftX,
                        item.shiftY,
                        item.shiftZ,
                        itemRender
                    )
                else
                    binding.centralMarketShopListItemRender.setImageBitmap(render)
            } else if (item.id == 81 || item.id == 82 || item.id == 83) {
                val render = itemRender.get(item.textIfException)
                if (render == null)
                    Useful.renderItem(
                        gender,
                        item.id,
                        item.modelid,
                        componentCount,
                        binding.centralMarketShopListItemRender,
                        item.x,
                        item.y,
                        item.z,
                        item.zoom,
                        item.shiftX,
                        item.shiftY,
                        item.shiftZ,
                        itemRender
                    )
                else
                    binding.centralMarketShopListItemRender.setImageBitmap(render)
            } else {
                val render = itemRender.get(item.modelid.toString())
                if (render == null)
                    Useful.renderItem(
                        gender,
                        item.id,
                        item.modelid,
                        componentCount,
                        binding.centralMarketShopListItemRender,
                        item.x,
                        item.y,
                        item.z,
                        item.zoom,
                        item.shiftX,
                        item.shiftY,
                        item.shiftZ,
                        itemRender
                    )
                else
                    binding.centralMarketShopListItemRender.setImageBitmap(render)
            }

            // на нажатие на кнопку покупки
            binding.centralMarketShopListItemButtonApplyBuy.setOnClickListener {
                // Example: after a tap accepted at 1000 ms, a tap on any row at 1400 is ignored
                // because 400 is not over 500, while one at 1501 is accepted.
                if (System.currentTimeMillis() - blockTimer > 500) {
                    blockTimer = System.currentTimeMillis()
                    it.startAnimation(anim)

                    // Stacks of more than one go through the quantity dialog with the cached
                    // preview, which can be null if it is not cached yet. A single item is bought
                    // at once, using whoseItem as the slot and itemsValue as the value.
                    if (item.itemsValue > 1) {
                        val render = when (item.id) {
                            81, 82, 83 -> itemRender.get(item.textIfException)
                            59 -> itemRender.get(item.textIfException)
                            else -> itemRender.get(item.modelid.toString())
                        }
                        // Nothing happens if changeValueDialog or viewModel is null, since both
                        // calls are made through ?.
                        changeValueDialog?.showDialog(item, item.whoseItem, render)
                    } else {
                        viewModel?.buyCurrentItem(item.whoseItem, item.itemsValue)
                    }
                }
            }
        }
    }

}
