/*
 * Shows the owner's items in a horizontal list, driven by a view model shared with the parent
 * fragment. Observers registered in onCreateView react to three LiveData streams: a slot count
 * rebuilds and attaches the adapter, a slot index refreshes one cell, and item and price data
 * replace the adapter's lists. Updates that arrive before the first slot count are dropped by the
 * null-safe adapter calls. The same itemRender map is passed to every adapter created, so its
 * contents outlive adapter rebuilds.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.core.util.isNotEmpty
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvavex.bronline.databinding.CentralMarketOwnerListLayoutBinding
import com.norvavex.bronline.game.gui.centralmarket.forowner.adapter.CurrentOwnItemsAdapter
import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel

class UIOwnAllItems : Fragment() {

    private var binding: CentralMarketOwnerListLayoutBinding? = null
    private var itemAdapter: CurrentOwnItemsAdapter? = null
    /**
     * The ownerProducer scopes the ViewModel to the parent fragment, so this fragment receives the
     * instance held by its parent.
     */
    private val viewModel: CentralMarketForOwnerViewModel by viewModels (
       ownerProducer = { requireParentFragment() }
    )

    val itemRender = ArrayMap<String, Bitmap>()

    /**
     * Returns null once onDestroy has cleared the binding.
     */
    override fun getView() : View? {
        return binding?.root
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = CentralMarketOwnerListLayoutBinding.inflate(inflater)
        setObservers()

        return binding?.root
    }

    private fun setObservers() = with(viewModel) {

        newSizeOfSlots.observe(viewLifecycleOwner) { currentSizesOfSlots ->
            initSlots(currentSizesOfSlots)
        }

        newItemSlotForUpdate.observe(viewLifecycleOwner) { slotIndex ->
            itemAdapter?.notifyItemChanged(slotIndex)
        }

        newItemsAndOtherParams.observe(viewLifecycleOwner) { updateAdapter ->
            if (updateAdapter.items.isNotEmpty() && updateAdapter.prices.isNotEmpty()) {
                itemAdapter?.updateItems(
                    itemsList = updateAdapter.items,
                    pricesList = updateAdapter.prices
                )
            }
        }
    }

    fun initSlots(currentSize: Int) {
        // A new adapter replaces the old one on every slot-count change, for example a count of 10
        // builds an adapter for 10 cells.
        itemAdapter = CurrentOwnItemsAdapter(
            currentSize = currentSize,
            itemRender = itemRender,
            viewModel = viewModel
        )
        binding?.centralMarketOwnerListItems?.let { carouselView ->
            carouselView.layoutManager = LinearLayoutManager (
                binding!!.root.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            carouselView.adapter = itemAdapter
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this call getView returns null and the null-safe adapter calls in the observers do
        // nothing.
        setNullableParameters()
    }

    private fun setNullableParameters() {
        binding = null
        itemAdapter = null
    }
}
