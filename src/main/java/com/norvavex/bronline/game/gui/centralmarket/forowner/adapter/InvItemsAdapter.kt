/*
 * Lists the owner's inventory items that can be put up for sale and lets the owner choose one. The
 * chosen state is kept in each item's check flag, and oldPos remembers the last chosen position so
 * that the earlier highlight can be cleared. updateItems only swaps the list, so initInvItems must
 * follow it before rows are rebound. A tap on an item with more than one unit opens the quantity
 * dialog. A tap on any other item sends it to the view model for sale at once.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CentralMarketOwnerInvItemBinding
import com.norvavex.bronline.game.gui.Useful
import com.norvavex.bronline.game.gui.centralmarket.ChangeValueDialog
import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel
import com.norvavex.bronline.game.gui.inventory.data.InvItems

@StabilityInferred(parameters = 0)
class InvItemsAdapter(
    private val viewModel: CentralMarketForOwnerViewModel,
    private val itemRender: ArrayMap<String, Bitmap>,
    private val changeValueDialog: ChangeValueDialog?,
) : RecyclerView.Adapter<InvItemsAdapter.ViewHolder>() {

    /**
     * The list is held by reference, and tapping a row writes the check flag straight onto these
     * items.
     */
    private var invItems : List<InvItems> = ArrayList()
    private var blockTimer: Long = 0
    /**
     * -1 means that no row has been chosen in this adapter yet.
     */
    private var oldPos : Int = -1

    fun updateItems(invItems: List<InvItems>){
        // No change is announced here; the RecyclerView keeps the old count until initInvItems is
        // called.
        this.invItems = invItems
    }

    @SuppressLint("NotifyDataSetChanged")
    fun initInvItems(){
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val from = LayoutInflater.from(parent.context)
        val binding = CentralMarketOwnerInvItemBinding.inflate(from, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(invItems[position])
    }

    override fun getItemCount(): Int {
        return invItems.size
    }

    inner class ViewHolder(private val binding: CentralMarketOwnerInvItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: InvItems) {
            binding.apply {

                // Both branches set the background, so a recycled row never keeps another item's
                // orange border.
                if (item.check){
                    centralMarketOwnInvItemBgBorder.background = ResourcesCompat.getDrawable(
                        root.resources,
                        R.drawable.bg_rectangle_white15_cr8_t1_orange,
                        null
                    )
                }else{
                    centralMarketOwnInvItemBgBorder.background = ResourcesCompat.getDrawable(
                        root.resources,
                        R.drawable.bg_rectangle_white15_cr8,
                        null
                    )
                }

                centralMarketOwnInvItemValue.text = item.itemsValue.toString()

                val renderTypeItem: Int
                val renderTypeBg: Int
                // Id 134 passes the pair (2, 1) to the renderer and every other id passes (0, 3),
                // as in the slot list.
                if(item.id == 134){
                    renderTypeItem = 2
                    renderTypeBg = 1
                }else{
                    renderTypeItem = 0
                    renderTypeBg = 3
                }

                // Ids 59, 81, 82 and 83 are looked up by textIfException and every other id by its
                // modelid as text.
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

                // On a cache miss the renderer draws into this row's image and is given the shared
                // map.
                if(itemRenderBitmap == null){
                    Useful.renderItem(
                        currentType = renderTypeItem,
                        id = item.id,
                        model = item.modelid,
                        typeOfBackground = renderTypeBg,
                        objectRender = centralMarketOwnInvItemRender,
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
                    centralMarketOwnInvItemRender.setImageBitmap(itemRenderBitmap)
                }


                //click item
                root.setOnClickListener {

                    // The timer is shared by all rows, so a second tap anywhere within 500 ms is
                    // ignored.
                    if (System.currentTimeMillis() - blockTimer > 500){

                        blockTimer = System.currentTimeMillis()

                        // The flag is set first and the row is rebound, so its border turns orange
                        // at once.
                        item.check = true
                        notifyItemChanged(bindingAdapterPosition)

                        // With 5 units the dialog opens to choose how many; with 1 unit, or with
                        // 0, migrateItemForSell gets that value at once.
                        if (item.itemsValue > 1){
                            // The cache is read again here, so the dialog may get null if the
                            // picture was never cached; if changeValueDialog is null, nothing
                            // opens.
                            val itemRenderBitmap : Bitmap? = when(item.id){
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

                            changeValueDialog?.showDialog(item, item.whoseItem, itemRenderBitmap)
                        }else{
                            viewModel.migrateItemForSell(item.whoseItem, item.itemsValue)
                        }

                        // The earlier choice is cleared only if one exists, if it is still inside
                        // a list that may have shrunk, and if it is a different row, so tapping
                        // the same row again keeps it chosen.
                        if (oldPos < invItems.size && oldPos != -1 && oldPos != bindingAdapterPosition){
                            invItems[oldPos].check = false
                            notifyItemChanged(oldPos)
                        }
                        // For example, choosing row 2 and then row 5 clears and rebinds row 2 and
                        // leaves oldPos at 5.
                        oldPos = bindingAdapterPosition

                    }
                }
            }
        }
    }
}
