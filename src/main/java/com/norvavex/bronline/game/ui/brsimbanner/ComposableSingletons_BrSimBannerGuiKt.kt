/*
 * Keeps one composable lambda that shows a string resource as underlined semibold text, sized by a
 * dimension resource. It lives in an object, so every caller reuses one instance.
 */
package com.norvavex.bronline.game.ui.brSimBanner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration

import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

object `ComposableSingletons$BrSimBannerGuiKt` {
  // Underlined "have SIM card" label
  internal val `lambda$58925843`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.br_sim_banner_have_sim_card),
      style = TypographyStyle.montserratSemiBoldCustomSp(
        R.dimen._13wsp,
        textDecoration = TextDecoration.Underline
      )
    )
  }
}
