/*
 * Holds parameterless composable lambdas for the cases screen as fields of one object, so each is
 * built once and the same instance is reused. The three hint lambdas share one white text style
 * sized by R.dimen._9wsp. The remaining two draw a rewards icon or nothing.
 */
package com.norvavex.bronline.game.ui.cases.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

internal object ComposableSingletonsCasesMainUiKt {
    /**
     * Draws the rewards icon with a null content description. Width and height come from the same
     * dimension, so the icon stays square.
     */
    internal val lambdaRewardsIcon: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.ic_rewards),
            null,
            Modifier.size(
                dimensionResource(R.dimen._17wdp),
                dimensionResource(R.dimen._17wdp)
            )
        )
    }

    /**
     * The storage hint passes TextAlign.Center to the style and adds no padding.
     */
    internal val lambdaStorageHint: @Composable () -> Unit = {
        Text(
            stringResource(R.string.cases_hint_storage),
            modifier = Modifier,
            style = TypographyStyle.montserratMediumCustomSp(R.dimen._9wsp, colorResource(R.color.white), TextAlign.Center)
        )
    }

    // Empty slot content
    internal val lambdaEmpty: @Composable () -> Unit = {}

    /**
     * The cases hint is inset by a start padding. It passes no TextAlign, so it keeps the style's
     * default alignment.
     */
    internal val lambdaCasesHint: @Composable () -> Unit = {
        Text(
            stringResource(R.string.cases_hint_cases),
            modifier = Modifier.padding(start = dimensionResource(R.dimen._5wdp)),
            style = TypographyStyle.montserratMediumCustomSp(R.dimen._9wsp, colorResource(R.color.white))
        )
    }

    /**
     * The feed-reward hint matches the storage hint's centered style.
     */
    internal val lambdaFeedRewardHint: @Composable () -> Unit = {
        Text(
            stringResource(R.string.cases_hint_feed_reward),
            modifier = Modifier,
            style = TypographyStyle.montserratMediumCustomSp(R.dimen._9wsp, colorResource(R.color.white), TextAlign.Center)
        )
    }
}
