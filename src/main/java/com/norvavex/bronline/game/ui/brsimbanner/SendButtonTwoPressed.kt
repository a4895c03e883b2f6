/*
 * Reports button code 2 through the view model's sendButtonPressed.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import com.norvavex.bronline.game.gui.brSimBanner.BrSimBannerViewModel

internal fun BrSimBannerViewModel.sendButtonTwoPressed() {
    sendButtonPressed(
        2
    )
}
