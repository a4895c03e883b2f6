/*
 * Forwards a click to the banner view model as button index 1, through a plain no-argument
 * callback.
 */
package com.norvavex.bronline.game.ui.blackPass

import com.norvavex.bronline.game.gui.blackPassBanner.viewModel.BlackPassBannerViewModel

internal class BannerButtonOneClick(
    private val viewModel: BlackPassBannerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendButtonClicked(1)
    }
}
