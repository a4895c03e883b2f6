/*
 * Shows a screen offering two paid tiers, premium and premium deluxe, with prices on their buy
 * buttons. Its three view models are scoped to the parent fragment, so the state it reads and
 * writes is shared with that parent. initViews shows fallback prices with both buy buttons
 * disabled. Collectors tied to the view lifecycle then replace each price and enable its button
 * when a value arrives, switch the special-offer block, and pop the screen when the view model
 * asks. A click on a buy button asks the main view model for a confirmation dialog and saves the
 * chosen price in the deposit view model.
 */
package com.norvavex.bronline.game.gui.blackpass.ui

import android.view.View

import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassPremiumActivateLayoutBinding
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.gui.Useful
import com.norvavex.bronline.game.gui.getPriceWithSpaces
import com.norvavex.bronline.game.gui.blackpass.data.TimerHoursAndMinutes
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassActivateViewModel
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassMainViewModel
import com.norvavex.bronline.game.gui.donate.viewmodel.DonateDepositCoinsViewModel

@Deprecated("old class")
class UIBlackPassActivate : BaseFragment<BlackPassPremiumActivateLayoutBinding>() {

    /**
     * Scoped with requireParentFragment(), so this instance outlives the fragment's view and is
     * shared; onDestroyView clears it explicitly for that reason.
     */
    private val activateViewModel by viewModels<BlackPassActivateViewModel>(
        ownerProducer = { requireParentFragment() }
    )
    private val depositCoinsViewModel by viewModels<DonateDepositCoinsViewModel>(
        ownerProducer = { requireParentFragment() }
    )
    val blackPassViewModel by viewModels<BlackPassMainViewModel>(
        ownerProducer = { requireParentFragment() }
    )

    /**
     * Fallback prices shown until the view model emits. Each price collector overwrites its field,
     * and the click handlers read these fields, so a dialog always gets the price last shown on
     * the button.
     */
    private var premiumPrice = 599
    private var premiumDeluxePrice = 1699

    override fun getViewBinding(): BlackPassPremiumActivateLayoutBinding {
        return BlackPassPremiumActivateLayoutBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        initDefaultPrices()
        updateTextTitle()
        setObservers()
        initClickListeners()
    }

    fun initDefaultPrices() {
        // The buttons stay disabled until the matching price flow emits, so no confirmation can
        // start at a fallback price.
        binding.bppalPremiumButtonGet.isEnabled = false
        binding.bppalPremiumDeluxeButtonGet.isEnabled = false

        setPremiumPrice(premiumPrice)
        setPremiumDeluxePrice(premiumDeluxePrice)
    }

    fun updateTextTitle() {
        binding.bppalPremiumSubtitle.text =
            Useful.getTextWithHtmlStyles(requireActivity().getString(R.string.black_pass_premium_subtitle))

        binding.bppalPremiumDeluxeTitle3.text =
            Useful.getTextWithHtmlStyles(requireActivity().getString(R.string.black_pass_premium_deluxe_title_3))
    }

    private fun setObservers() {
        // Each collector runs in the view lifecycle scope and is suspended below STARTED, so
        // binding is touched only while the view exists.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.premiumPrice.collect { price ->
                setPremiumPrice(price)
                // Stored after display so the click handler sends the same value the button shows.
                premiumPrice = price
                binding.bppalPremiumButtonGet.isEnabled = true
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.premiumDeluxePrice.collect { price ->
                setPremiumDeluxePrice(price)
                premiumDeluxePrice = price
                binding.bppalPremiumDeluxeButtonGet.isEnabled = true
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.isStock.collect(::showViewIsStock)
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.valueOfBenefit.collect(::setValueOfBenefit)
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.valueOfPriceTitle.collect(::setPriceTitle)
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.benefitTimer.collect { time ->
                time?.let(::setBenefitTimer)
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            activateViewModel.isCloseInterface.collect { isClose ->
                if(isClose) {
                    parentFragmentManager.popBackStack()
                }
            }
        }
    }

    fun setPremiumPrice(value: Int) {
        // The value is formatted by getPriceWithSpaces and then passed into the
        // common_string_with_bc resource; setPriceTitle formats its text the same way.
        binding.bppalPremiumButtonGet.text = requireActivity().getString(
            R.string.common_string_with_bc,
            getPriceWithSpaces(value)
        )
    }
    fun setPremiumDeluxePrice(value: Int) {
        binding.bppalPremiumDeluxeButtonGet.text = requireActivity().getString(
            R.string.common_string_with_bc,
            getPriceWithSpaces(value)
        )
    }

    fun showViewIsStock(isStock: Boolean) {
        binding.apply {
            // True shows the special-offer title, benefit, price title and timer and hides the
            // second deluxe title; false reverses this. In the false case, benefit and timer
            // become INVISIBLE and keep their layout space, while the offer title and price title
            // become GONE.
            if(isStock) {
                bppalSpecialOfferTitle.visibility = View.VISIBLE
                bppalPremiumDeluxeTitle2.visibility = View.GONE
                bppalPremiumDeluxeBenefitTitle.visibility = View.VISIBLE
                bppalPremiumDeluxePriceTitle.visibility = View.VISIBLE
                bppalPremiumDeluxePriceTimer.visibility = View.VISIBLE
            } else {
                bppalSpecialOfferTitle.visibility = View.GONE
                bppalPremiumDeluxeTitle2.visibility = View.VISIBLE
                bppalPremiumDeluxeBenefitTitle.visibility = View.INVISIBLE
                bppalPremiumDeluxePriceTitle.visibility = View.GONE
                bppalPremiumDeluxePriceTimer.visibility = View.INVISIBLE
            }
        }
    }

    fun setValueOfBenefit(value: Int) {
        binding.bppalPremiumDeluxeBenefitTitle.text =
            requireActivity().getString(R.string.black_pass_premium_benefit_value, value)
    }

    fun setPriceTitle(value: Int) {
        binding.bppalPremiumDeluxePriceTitle.text =
            requireActivity().getString(R.string.common_string_with_bc, getPriceWithSpaces(value))
    }

    fun setBenefitTimer(value: TimerHoursAndMinutes) {
        binding.bppalPremiumDeluxePriceTimer.text =
            requireActivity().getString(R.string.black_pass_tasks_right_block_timer, value.hours, value.minutes)
    }

    private fun initClickListeners() {
        binding.apply {
            bppalPremiumDeluxeButtonGet.setOnClickListenerWithAnimAndDelay {
                // The tag is 4 for deluxe here and 3 for premium below, which tells the two
                // confirmations apart.
                blackPassViewModel.showDialogConfirmation(
                    message = getString(R.string.black_pass_activate_text_body),
                    price = premiumDeluxePrice,
                    value = getString(R.string.common_bc),
                    header = getString(R.string.common_confirmation),
                    buttonOk = getString(R.string.common_yes),
                    buttonCancel = getString(R.string.common_no),
                    tag = 4
                )
                // Saved when the dialog is requested, so the deposit view model holds the price of
                // the tier being confirmed.
                depositCoinsViewModel.saveIntermediatePremiumPrice(premiumDeluxePrice)
            }

            bppalPremiumButtonGet.setOnClickListenerWithAnimAndDelay {
                blackPassViewModel.showDialogConfirmation(
                    message = getString(R.string.black_pass_activate_text_body),
                    price = premiumPrice,
                    value = getString(R.string.common_bc),
                    header = getString(R.string.common_confirmation),
                    buttonOk = getString(R.string.common_yes),
                    buttonCancel = getString(R.string.common_no),
                    tag = 3
                )
                depositCoinsViewModel.saveIntermediatePremiumPrice(premiumPrice)
            }

            bppalPremiumButtonBack.setOnClickListenerWithAnimAndDelay {
                parentFragmentManager.popBackStack()
            }
        }
    }

    override fun onDestroyView() {
        // The activate view model outlives this view because the parent owns it, so it is cleared
        // each time the view is destroyed, before the base class teardown runs.
        clearViewModel()
        super.onDestroyView()
    }

    private fun clearViewModel() {
        activateViewModel.clearViewModel()
    }
}
