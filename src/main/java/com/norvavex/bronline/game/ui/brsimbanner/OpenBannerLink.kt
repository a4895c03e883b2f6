/*
 * Reports button 1 to the view model, then opens the state's link in a Custom Tab launched from
 * the JNIActivity context.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.gui.brSimBanner.BrSimBannerUIState
import com.norvavex.bronline.game.gui.brSimBanner.BrSimBannerViewModel

internal fun BrSimBannerViewModel.openBannerLink(state: BrSimBannerUIState) {
    // Sent first, so the press is reported even if opening fails.
    sendButtonPressed(1)

    val customTabsIntent = CustomTabsIntent.Builder().build()
    customTabsIntent.launchUrl(JNIActivity.getContext(), Uri.parse(state.link))
}
