/*
 * The owner's inventory for a market stall, shown as a horizontal strip. It shares
 * CentralMarketForOwnerViewModel with its parent fragment and refreshes the adapter whenever the
 * inventory changes. The chosen slot and count go through the quantity dialog to
 * migrateItemForSell.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvavex.bronline.databinding.CentralMarketOwnerListLayoutBinding
import com.norvavex.bronline.game.gui.centralmarket.ChangeValueDialog
import com.norvavex.bronline.game.gui.centralmarket.forowner.adapter.InvItemsAdapter
import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel

/** The owner's inventory, to choose the item (and how many) to put up for sale. */
class UIOwnInvItems : Fragment() {

    /**
     * Owned by the parent fragment, so this child and the parent work on one view model. This
     * fragment must therefore be nested inside a fragment.
     */
    private val viewModel: CentralMarketForOwnerViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * Rendered item pictures keyed by model id. They belong to this fragment instance and are
     * shared with the adapter.
     */
    private val itemRender = ArrayMap<String, Bitmap>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = CentralMarketOwnerListLayoutBinding.inflate(inflater, container, false)
        val dialog = ChangeValueDialog(requireContext()) { slot, value -> viewModel.migrateItemForSell(slot, value) }
        val adapter = InvItemsAdapter(viewModel, itemRender, dialog)
        // A horizontal list, so the inventory scrolls sideways.
        binding.centralMarketOwnerListItems.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.HORIZONTAL, false)
        binding.centralMarketOwnerListItems.adapter = adapter
        viewModel.newInvItems.observe(viewLifecycleOwner) { items ->
            adapter.updateItems(items)
            // initInvItems runs after updateItems, so it works on the list just received.
            adapter.initInvItems()
        }
        return binding.root
    }
}
