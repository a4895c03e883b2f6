/*
 * Shows the Black Pass presents list in a RecyclerView, with a Compose button and a
 * premium-activation block. All three view models are scoped to the grandparent fragment, so their
 * state is shared with the other fragments under it. initViews builds and attaches the adapter,
 * starts three lifecycle-bound collectors and wires the premium button. Premium status sets the
 * visibility, subtitle text and margins, and is passed to both the presents view model and the
 * adapter. Prize clicks turn the item drawable into a bitmap and hand it to the donate view model
 * for a preview.
 */
package com.norvavex.bronline.game.gui.blackpass.ui

import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.R
import com.norvavex.bronline.databinding.BlackPassPresentsLayoutBinding
import com.norvavex.bronline.game.common.BaseFragment
import com.norvavex.bronline.game.core.extension.setMargins
import com.norvavex.bronline.game.gui.blackpass.adapters.BlackPassPresentAdapter
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassMainViewModel
import com.norvavex.bronline.game.gui.blackpass.viewmodel.BlackPassPresentsViewModel
import com.norvavex.bronline.game.gui.donate.viewmodel.DonateMainViewModel
import com.norvavex.bronline.game.ui.widget.button.ButtonWhiteStrip
import kotlinx.coroutines.launch

@Deprecated("переписано на compose")
class UIBlackPassPresents : BaseFragment<BlackPassPresentsLayoutBinding>() {

    /**
     * requireParentFragment throws IllegalStateException unless this fragment is nested at least
     * two levels deep, so these lazies fail on first access otherwise.
     */
    val presentsViewModel: BlackPassPresentsViewModel by viewModels({ requireParentFragment().requireParentFragment() })
    val mainViewModel: BlackPassMainViewModel by viewModels({ requireParentFragment().requireParentFragment() })
    private val donateViewModel: DonateMainViewModel by viewModels({ requireParentFragment().requireParentFragment() })

    var presentAdapter: BlackPassPresentAdapter? = null
    var sizeOfStandartPresents = 0
    var isAdapterInitialized = false

    override fun getViewBinding(): BlackPassPresentsLayoutBinding {
        return BlackPassPresentsLayoutBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        // The button label comes from uiState.btnText, a string resource id resolved with
        // getString, and recomposes whenever uiState emits.
        binding.composeViewBlackPassBtn.setContent {
            val state = presentsViewModel.uiState.collectAsStateWithLifecycle().value
            ButtonWhiteStrip(
                modifier = Modifier.fillMaxSize(),
                text = getString(state.btnText),
                cornerRadius = R.dimen._4sdp,
                textSize = R.dimen._9ssp,
            )
        }
        initAndAttachPresentItems()
        setObservers()
        initListeners()
        // Keeps up to six off-screen item views cached so scrolling back does not rebind them.
        binding.blackPassPresentsAllBody.setItemViewCacheSize(6)

        // Disposes the composition when the view tree's lifecycle is destroyed, so it follows the
        // fragment's view lifecycle rather than window detachment.
        binding.composeViewBlackPassBtn.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView so the adapter is detached while the binding is still in
        // use.
        setNullableParameters()
        super.onDestroyView()
    }

    fun initAndAttachPresentItems() {
        presentAdapter = BlackPassPresentAdapter(
            presentsViewModel
        ).apply {
            // Stable ids let the RecyclerView keep item identity across updates, which relies on
            // the adapter returning consistent item ids.
            setHasStableIds(true)
        }

        // The click listener is registered before the adapter is attached, so no item is ever
        // bound without it.
        initPrizeClickListener()
        attachPresentItems()
    }

    fun initPrizeClickListener() {
        presentAdapter?.setPresentItemClickListener { icon, name, priceGC, priceSC, priceHC, count, rarity ->

            val image = icon?.constantState?.newDrawable()?.mutate()
            image?.bounds = icon!!.bounds
            image?.alpha = 255

            // Any exception from the bitmap conversion or the preview call is swallowed, so a
            // failed click simply shows nothing.
            try {
                val bitmapPrize = image?.toBitmap()

                donateViewModel.clickPreviewPrize(
                    prizeIcon = bitmapPrize,
                    prizeName = name,
                    prizePriceGC = priceGC,
                    prizePriceSC = priceSC,
                    prizePriceHC = priceHC,
                    prizeDiscount = 0,
                    prizeCount = count,
                    prizeRarity = rarity,
                )
            } catch (e: Exception) {

            }
        }
    }

    fun attachPresentItems() {
        binding.blackPassPresentsAllBody.adapter = presentAdapter
    }

    private fun setObservers() {
        // Each flow is collected only while the fragment is at least STARTED. flowWithLifecycle
        // cancels the collection on stop and restarts it on start.
        lifecycleScope.launch {
            presentsViewModel.presentItems.flowWithLifecycle(
                lifecycle,
                Lifecycle.State.STARTED
            ).collect(PresentItemsCollector(this@UIBlackPassPresents))
        }

        lifecycleScope.launch {
            presentsViewModel.newStatusForPresents.flowWithLifecycle(
                lifecycle,
                Lifecycle.State.STARTED
            ).collect(NewStatusForPresentsCollector(this@UIBlackPassPresents))
        }

        lifecycleScope.launch {
            mainViewModel.premiumStatus.flowWithLifecycle(
                lifecycle,
                Lifecycle.State.STARTED
            ).collect(PremiumStatusCollector(this@UIBlackPassPresents))
        }
    }

    /**
     * For example, status 1 hides the button, shows the icon and text, and uses the deluxe
     * subtitle with a 30sdp margin. Status 2 shows all three with the standard subtitle and a
     * 45sdp margin. Any other value shows only the button with the standard subtitle.
     */
    fun updatePremiumActivate(premiumStatus: Int) {
        presentsViewModel.updatePremiumActivate(premiumStatus)

        val isBlackPassActivated = premiumStatus == 1 || premiumStatus == 2

        binding.blackPassPresentsPremiumButton.setVisibility(if (premiumStatus == 1) View.GONE else View.VISIBLE)
        binding.blackPassPresentsPremiumIconActivate.setVisibility(
            if (isBlackPassActivated) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )
        binding.blackPassPresentsPremiumTextActivate.setVisibility(
            if (isBlackPassActivated) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )

        binding.blackPassPresentsPremiumSubtitle.text =
            if (premiumStatus == 1) {
                getString(R.string.black_pass_present_premium_deluxe_subtitle)
            } else {
                getString(R.string.black_pass_present_premium_subtitle)
            }

        // Values other than 1 and 2 leave the subtitle's previous bottom margin unchanged.
        when (premiumStatus) {
            2 -> binding.blackPassPresentsPremiumSubtitle.setMargins(
                bottom = resources.getDimensionPixelSize(R.dimen._45sdp)
            )
            1 -> binding.blackPassPresentsPremiumSubtitle.setMargins(
                bottom = resources.getDimensionPixelSize(R.dimen._30sdp)
            )
        }

        presentAdapter?.setPremiumStatus(isBlackPassActivated)
    }

    private fun initListeners() {
        // The donate view model is asked for the new fragment first, then the main view model is
        // told which layout to show.
        binding.blackPassPresentsPremiumButton.setOnClickListenerWithAnimAndDelay {
            donateViewModel.showNewFragment(102, false)
            mainViewModel.sendShowCurrentLayout(4)
        }
    }

    private fun setNullableParameters() {
        // Dropping both references lets the adapter, and the view model it holds, be released with
        // the destroyed view.
        presentAdapter = null
        binding.blackPassPresentsAllBody.adapter = null
    }
}
