/*
 * Customer view of a market stall. The fragment wires the goods list, labels and close button to
 * CentralMarketForCustomerViewModel. It then feeds the opening packet to the view model together
 * with the item catalogue from the activity's shared JNIActivityViewModel. Later packets update
 * money, weight, size and goods through updateOtherParams. Purchases go from the quantity dialog
 * to buyCurrentItem, and destroying the view tells the view model that the player closed the
 * stall.
 */
package com.norvavex.bronline.game.gui.centralmarket.forcustomer

import android.content.Context
import android.graphics.Bitmap
import androidx.collection.ArrayMap
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CentralMarketForCustomerMainLayoutBinding
import com.norvavex.bronline.game.common.BaseISAMPGUIFragment
import com.norvavex.bronline.game.core.viewModel.JNIActivityViewModel
import com.norvavex.bronline.game.gui.centralmarket.ChangeValueDialog
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.adapter.CentralMarketShopAdapter
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.viewModel.CentralMarketForCustomerViewModel
import com.norvavex.bronline.game.gui.getPriceWithDot
import com.norvavex.bronline.launcher.App
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A market stall seen by a customer (GUI 54): the goods with their prices, the buyer's money and bag. */
class GUICentralMarketForCustomer : BaseISAMPGUIFragment<CentralMarketForCustomerMainLayoutBinding>() {

    @Inject
    lateinit var viewModelFactory: MainViewModelFactory<CentralMarketForCustomerViewModel>
    /**
     * Scoped to this fragment, so it is dropped when the stall is closed for good.
     */
    private val viewModel: CentralMarketForCustomerViewModel by viewModels { viewModelFactory }
    /**
     * The activity's factory is named explicitly, because only it builds JNIActivityViewModel with
     * its API clients.
     */
    private val mainViewModel: JNIActivityViewModel by activityViewModels {
        requireActivity().defaultViewModelProviderFactory
    }
    /**
     * Item pictures rendered for this fragment, keyed by model id and shared with the adapter's
     * rows.
     */
    private val itemRender = ArrayMap<String, Bitmap>()

    override fun onAttach(context: Context) {
        // Injected before super.onAttach, so viewModelFactory is set before the viewModels
        // delegate is first read.
        App.appComponent().inject(this)
        super.onAttach(context)
    }

    override fun getViewBinding() = CentralMarketForCustomerMainLayoutBinding.inflate(layoutInflater)

    override fun initViewsISAMPGUI() {
        // One dialog per view. Its OK turns a slot and a count into a purchase.
        val dialog = ChangeValueDialog(requireContext()) { slot, value -> viewModel.buyCurrentItem(slot, value) }
        val adapter = CentralMarketShopAdapter(viewModel, itemRender, dialog)
        binding.centralMarketForCustomerItems.layoutManager = LinearLayoutManager(requireContext())
        binding.centralMarketForCustomerItems.adapter = adapter
        binding.centralMarketForCustomerButtonClose.setOnClickListener { closeFragment() }

        // All observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // not doubled if the view is recreated.
        viewModel.newShopTitle.observe(viewLifecycleOwner) {
            binding.centralMarketForCustomerTitle.text = getString(R.string.common_string_with_number_values, it.shopName, it.shopNumber)
        }
        viewModel.newValueOfMoney.observe(viewLifecycleOwner) {
            // Money uses dot grouping, so 1500000 shows as 1.500.000 inside the ruble string.
            binding.centralMarketForCustomerMoney.text = getString(R.string.common_string_with_ruble, getPriceWithDot(it))
        }
        viewModel.newWeight.observe(viewLifecycleOwner) {
            binding.centralMarketForCustomerWeight.text = getString(R.string.central_market_weight_of_max, it.currentValue, it.maxValue)
        }
        viewModel.newSize.observe(viewLifecycleOwner) {
            binding.centralMarketForCustomerSize.text = getString(R.string.central_market_size_of_max, it.currentValue, it.maxValue)
        }
        viewModel.newItemsAndOtherParams.observe(viewLifecycleOwner) { adapter.updateItems(it.items, it.prices) }

        // The goods are read against the item catalogue, once it has loaded.
        val json = jsonObj ?: return
        // Without an opening packet the list stays empty. Each catalogue emission re-initialises
        // the stall with the same packet, and collecting stops with the view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            mainViewModel.invItemsFromJson.collect { items -> viewModel.initInterface(json, items) }
        }
    }

    override fun onPacketIncoming(json: JSONObject?) {
        // A null packet is ignored.
        json?.let(viewModel::updateOtherParams)
    }

    override fun getGuiId() = GUI_ID_CENTRAL_MARKET_FOR_CUSTOMER

    override fun newBackPress() {}

    override fun onDestroyView() {
        // Runs before super, on every teardown of the view, so the view model hears of the close
        // while the view still exists.
        viewModel.userCloseInterface()
        super.onDestroyView()
    }

    private companion object {
        /**
         * The id this fragment reports through getGuiId.
         */
        const val GUI_ID_CENTRAL_MARKET_FOR_CUSTOMER = 54
    }
}
