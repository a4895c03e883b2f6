/*
 * Shows the owner's market slots as a list in which each row takes one of three states. A row at
 * or past currentSize is locked. A row whose item has itemsValue 0 is an empty placeholder that
 * asks to add an item. Any other row shows the item's count, name, picture and price. Pictures are
 * read from the shared itemRender map and fall back to Useful.renderItem, which receives that same
 * map. Button taps pass the row's current adapter position to the view model, and one shared timer
 * throttles them. updateItems must supply both the item list and the price table before the rows
 * show real data.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CentralMarketOwnerListItemBinding
import com.norvavex.bronline.game.core.utils.buildTypeMerge
import com.norvavex.bronline.game.gui.Useful
import com.norvavex.bronline.game.gui.getPriceWithDot
import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel
import com.norvavex.bronline.game.gui.inventory.data.InvItems

/**
 * currentSize is the number of usable slots; with currentSize 3 and five items, positions 0 to 2
 * are usable and positions 3 and 4 are drawn as locked.
 */
@StabilityInferred(parameters = 0)
class CurrentOwnItemsAdapter(
    private val currentSize : Int,
    private val itemRender : ArrayMap<String, Bitmap>,
    private val viewModel: CentralMarketForOwnerViewModel
) : RecyclerView.Adapter<CurrentOwnItemsAdapter.ViewHolder>() {

    /**
     * One timer is shared by every row and button in this adapter, so any accepted tap blocks all
     * taps in all rows for the next 500 ms.
     */
    private var blockTimer : Long = 0
    private var itemsList : List<InvItems> = listOf()
    /**
     * Prices are keyed by item.whoseItem, not by position; SparseIntArray.get returns 0 for a
     * missing key, so an item with no entry shows a price of 0.
     */
    private var pricesList : SparseIntArray = SparseIntArray()

    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(itemsList : List<InvItems>, pricesList: SparseIntArray){
        // The given lists are stored as they are, and every row is then rebound, because slot
        // states can change anywhere in the list.
        this.itemsList = itemsList
        this.pricesList = pricesList
        notifyDataSetChanged()
    }

    /**
     * Each row inflates all three overlapping view groups, and bind switches them with
     * View.VISIBLE or View.GONE; every branch must set every group, because rows are recycled.
     */
    fun setVisibleForAddNewItem(visibleStatus : Int, binding : CentralMarketOwnerListItemBinding){
        binding.apply {
            centralMarketShopListItemButtonAddItem.visibility = visibleStatus
            centralMarketShopListItemAddTextInfo.visibility = visibleStatus
        }
    }

    fun setVisibleForBlockItem(visibleStatus : Int, binding : CentralMarketOwnerListItemBinding){
        binding.apply {
            centralMarketShopListItemCloseItem.visibility = visibleStatus
            centralMarketShopListItemCloseInfo.visibility = visibleStatus
        }
    }

    fun setVisibleForItemInfo(visibleStatus : Int, binding : CentralMarketOwnerListItemBinding){
        binding.apply {
            centralMarketShopListItemValueParam.visibility = visibleStatus
            centralMarketShopListItemName.visibility = visibleStatus
            centralMarketShopListItemRender.visibility = visibleStatus
            centralMarketShopListItemButtonApplyBuy.visibility = visibleStatus
            centralMarketShopListItemButtonDelItem.visibility = visibleStatus
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val from = LayoutInflater.from(parent.context)
        val binding = CentralMarketOwnerListItemBinding.inflate(from, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position must be below itemsList.size, which getItemCount guarantees.
        holder.bind(itemsList[position])
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    inner class ViewHolder(private val binding: CentralMarketOwnerListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: InvItems) {
            binding.apply {

                // bindingAdapterPosition is compared, not the item, so locking depends only on
                // where the row sits.
                if (bindingAdapterPosition < currentSize){
                    setVisibleForBlockItem(View.GONE, binding)
                    //if in place (bindingAdapterPosition) is item
                    if(item.itemsValue != 0){
                        setVisibleForAddNewItem(View.GONE, binding)
                        setVisibleForItemInfo(View.VISIBLE, binding)

                        // The count is formatted into a string resource with itemsValue as its
                        // argument.
                        centralMarketShopListItemValueParam.text = root.context.getString(R.string.common_number_things, item.itemsValue)

                        // Ids 58 and 134 add a number to the merged name: for 58 it is parsed from
                        // textIfException, which throws if that text is not an integer, and for
                        // 134 it is modelid.
                        val itemName = when (item.id){
                            58 -> root.context
                                .getString(
                                    R.string.common_string_with_number_values,
                                    buildTypeMerge(item._name, item._nameStore),
                                    Integer.parseInt(item.textIfException)
                                )
                            134 -> root.context
                                .getString(
                                    R.string.common_string_with_number_values,
                                    buildTypeMerge(item._name, item._nameStore),
                                    item.modelid,
                                )
                            else -> buildTypeMerge(item._name, item._nameStore)

                        }
                        centralMarketShopListItemName.text = itemName

                        val renderTypeItem: Int
                        val renderTypeBg: Int

                        // Id 134 passes the pair (2, 1) to the renderer and every other id passes
                        // (0, 3); these values are used only when no cached bitmap is found.
                        if(item.id == 134){
                            renderTypeItem = 2
                            renderTypeBg = 1
                        } else{
                            renderTypeItem = 0
                            renderTypeBg = 3
                        }

                        // The cache key is textIfException for ids 59, 81, 82 and 83 and the
                        // decimal modelid for every other id, for example modelid 1240 gives the
                        // key "1240".
                        var itemRenderBitmap : Bitmap? = when(item.id){
                            59 -> {
                                itemRender[item.textIfException]
                            }
                            81, 82, 83 -> {
                                itemRender[item.textIfException]
                            }
                            else -> {
                                itemRender[item.modelid.toString()]
                            }
                        }

                        // On a cache miss the renderer draws straight into the row's ImageView and
                        // is given the shared map.
                        if(itemRenderBitmap == null){
                            Useful.renderItem(
                                currentType = renderTypeItem,
                                id = item.id,
                                model = item.modelid,
                                typeOfBackground = renderTypeBg,
                                objectRender = centralMarketShopListItemRender,
                                x = item.x,
                                y = item.y,
                                z = item.z,
                                size = item.zoom,
                                shiftX = item.shiftX,
                                shiftY = item.shiftY,
                                shiftZ = item.shiftZ,
                                renderMap = itemRender
                            )
                        }else{
                            centralMarketShopListItemRender.setImageBitmap(itemRenderBitmap)
                        }

                        // The price is read from pricesList by whoseItem, formatted by
                        // getPriceWithDot, then placed into the ruble string.
                        centralMarketShopListItemButtonApplyBuy.text = root.context.getString(R.string.common_string_with_ruble, getPriceWithDot(pricesList.get(item.whoseItem)))

                        // The empty listener replaces any add-item listener left on a recycled
                        // row, so tapping a filled row does nothing.
                        root.setOnClickListener {

                        }

                        // The position is read when the tap happens, not at bind time, so the view
                        // model gets the row's current place even after the list shifts.
                        centralMarketShopListItemButtonDelItem.setOnClickListener {
                            // With the last accepted tap at 1000 ms, a tap at 1400 ms is ignored
                            // because 400 is not above 500, and a tap at 1501 ms is accepted.
                            if (System.currentTimeMillis() - blockTimer > 500){
                                blockTimer = System.currentTimeMillis()
                                viewModel.clickDeleteCurrentItem(
                                    bindingAdapterPosition
                                )
                            }
                        }

                        centralMarketShopListItemButtonApplyBuy.setOnClickListener {
                            if (System.currentTimeMillis() - blockTimer > 500){
                                blockTimer = System.currentTimeMillis()
                                viewModel.clickChangePrice(
                                    bindingAdapterPosition
                                )
                            }
                        }

                    }else{
                        //empty slot: show the placeholder for adding an item
                        setVisibleForAddNewItem(View.VISIBLE, binding)
                        setVisibleForItemInfo(View.GONE, binding)

                        // In an empty slot the whole row is the tap target, and it asks the view
                        // model to add an item at this position.
                        root.setOnClickListener {
                            if (System.currentTimeMillis() - blockTimer > 500){
                                blockTimer = System.currentTimeMillis()
                                viewModel.clickAddNewItem(
                                    bindingAdapterPosition
                                )
                            }
                        }
                    }
                }else{
                    //slot beyond the available size is shown as locked
                    setVisibleForBlockItem(View.VISIBLE, binding)
                    // Both other groups are hidden, because a recycled row may still show the
                    // views from an earlier state.
                    setVisibleForAddNewItem(View.GONE, binding)
                    setVisibleForItemInfo(View.GONE, binding)

                    // Clearing the listener stops a locked row from keeping an add-item or other
                    // tap action from its earlier use.
                    root.setOnClickListener {

                    }
                }
            }
        }
    }
}
