/*
 * Runs the owner's screen of the central market, swapping an all-items or inventory-items child
 * fragment into one container and keeping the title in step with the view model. Server packets,
 * told apart by their "t" field, load slots or inventory items, switch layouts, close the screen
 * or confirm an apply. At start, the inventory list from the activity-scoped view model has to
 * arrive before the shop data and slots go into the screen's view model. Leaving the view stops 2D
 * drawing and, unless the server ordered the close, sends a close action.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.CentralMarketForOwnerMainLayoutBinding
import com.norvavex.bronline.game.common.BaseISAMPGUIFragment
import com.norvavex.bronline.game.core.JNILib
import com.norvavex.bronline.game.core.viewModel.JNIActivityViewModel
import com.norvavex.bronline.game.gui.centralmarket.forowner.ui.UIOwnAllItems
import com.norvavex.bronline.game.gui.centralmarket.forowner.ui.UIOwnInvItems
import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel
import com.norvavex.bronline.game.gui.inventory.data.InvItems
import com.norvavex.bronline.launcher.App
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import javax.inject.Inject
import org.json.JSONObject

class GUICentralMarketForOwner : BaseISAMPGUIFragment<CentralMarketForOwnerMainLayoutBinding>() {

    @Inject
    lateinit var viewModelFactory: MainViewModelFactory<CentralMarketForOwnerViewModel>
    val viewModel: CentralMarketForOwnerViewModel by viewModels { viewModelFactory }
    private val mainViewModel: JNIActivityViewModel by activityViewModels {
        requireActivity().defaultViewModelProviderFactory
    }

    private var shopNumber = 0
    private var invItems = listOf<InvItems>()

    /**
     * Cleared only by packet type 8, so a close the server started isn't reported back with
     * ACTION_CLOSE in onDestroyView.
     */
    private var ifInformingServerAboutClose = true

    private var shopName = ""

    companion object {
        private const val UI_ALL_ITEMS = 0
        private const val UI_INV_ITEMS = 1
        private const val GUI_ID_CENTRAL_MARKET_FOR_OWNER = 53
        private const val ACTION_CLOSE = 6
    }

    override fun onAttach(context: Context) {
        // Injection comes first because the viewModel delegate reads viewModelFactory on first
        // access.
        App.appComponent().inject(this)
        super.onAttach(context)
    }

    override fun onPacketIncoming(json: JSONObject?) {
        json ?: return
        when(json.optInt("t")) {
            6 -> {
                val itemsArray = json.optJSONArray("inv_items")

                // A null array, or one with only a single element, is ignored and the current
                // layout stays as it is.
                if (itemsArray != null && itemsArray.length() > 1) {
                    // invItems is whatever the flow collection last stored, so a packet that
                    // arrives before the first emission gets an empty list.
                    viewModel.initInvItems(itemsArray, invItems)
                    listenerLayout(UI_INV_ITEMS)
                }
            }
            7 -> {
                listenerLayout(UI_ALL_ITEMS)
            }
            5 -> {
                viewModel.initSlots(json.optJSONArray("items"), invItems)
                listenerLayout(UI_ALL_ITEMS)
            }
            8 -> {
                ifInformingServerAboutClose = false
                closeFragment()
            }
            9 -> {
                viewModel.updateStatusAfterApply()
            }
        }
    }

    override fun getViewBinding() = CentralMarketForOwnerMainLayoutBinding.inflate(layoutInflater)

    override fun initViewsISAMPGUI() {
        JNILib.toggleDrawing2dStuff(true)
        setObservers()

        binding.centralMarketForOwnMainLayoutButtonClose.setOnClickListener {
            closeFragment()
        }

        val jsonObj = jsonObj
        // Without a start JSON no inventory is collected and no slots are initialised.
        if (jsonObj != null) initInvItemsFromJson(jsonObj)

        viewModel.currentLayout = UI_ALL_ITEMS
    }

    fun initInvItemsFromJson(json: JSONObject) {
        // Every emission replaces invItems and reruns getStartData with the same start JSON, so
        // the slots are rebuilt from the newest inventory.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            mainViewModel.invItemsFromJson.collect { items ->
                invItems = items
                getStartData(json)
            }
        }
    }

    private fun setObservers() {
        // Both observers call setMarketName, so the title pairs the new value with the last known
        // other one, starting from an empty name and number 0.
        viewModel.newShopName.observe(viewLifecycleOwner) { name ->
            shopName = name
            setMarketName()
        }

        viewModel.newShopNumber.observe(viewLifecycleOwner) {
            shopNumber = it
            setMarketName()
        }

        viewModel.newCurrentLayout.observe(viewLifecycleOwner) {
            listenerLayout(it)
        }
    }

    fun setMarketName() {
        binding.centralMarketForOwnMainLayoutTitleText.text = requireActivity().resources.getString(R.string.common_string_with_number_values, shopName, shopNumber)
    }

    fun getStartData(json: JSONObject) {
        // The VIP level determines how many slots the shop has
        viewModel.sizeOfSlots = when(json.optInt("vip_status")) {
            1 -> 5
            2 -> 7
            3 -> 9
            else -> 3
        }
        viewModel.shopNumber = json.optInt("shop_number")
        viewModel.shopName = json.optString("shop_name")
        viewModel.valueOfCommission = json.optInt("commission")

        viewModel.initSlots(json.optJSONArray("items"), invItems)
    }

    fun replaceFragment(fragment: Class<out Fragment>) {
        // Each call builds a fresh instance of the class, so the child's state doesn't survive
        // switching layouts.
        childFragmentManager.beginTransaction().replace(R.id.central_market_for_own_main_container, fragment, null).commit()
    }

    private fun listenerLayout(currentLayout: Int) {
        // Values other than the two layout constants change nothing.
        when(currentLayout) {
            UI_ALL_ITEMS -> {
                replaceFragment(UIOwnAllItems::class.java)
                setVisibleForTitle(View.VISIBLE)
            }
            UI_INV_ITEMS -> {
                replaceFragment(UIOwnInvItems::class.java)
                // INVISIBLE rather than GONE keeps the title views' space in the layout.
                setVisibleForTitle(View.INVISIBLE)
            }
        }
    }

    fun setVisibleForTitle(valueOfVisible: Int) {
        binding.centralMarketForOwnMainLayoutTitleText.visibility = valueOfVisible
        binding.centralMarketForOwnMainLayoutBgTitleMask.visibility = valueOfVisible
        binding.centralMarketForOwnMainLayoutTitleDiver.visibility = valueOfVisible
    }

    /**
     * Left empty, so the back button doesn't close this screen.
     */
    override fun newBackPress() { }
    override fun getGuiId() = GUI_ID_CENTRAL_MARKET_FOR_OWNER

    override fun onDestroyView() {
        // Undoes the toggleDrawing2dStuff(true) call made in initViewsISAMPGUI.
        JNILib.toggleDrawing2dStuff(false)
        if (ifInformingServerAboutClose) {
            viewModel.clickButton(ACTION_CLOSE)
        }
        super.onDestroyView()
    }
}
