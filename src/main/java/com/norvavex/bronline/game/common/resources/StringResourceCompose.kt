package com.norvavex.bronline.game.common.resources

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norvavex.bronline.R

/** The Compose screens' texts, read from the app's resources. */
object StringResourceCompose {
    @Composable
    fun bpBannerSubTitle() = stringResource(R.string.bp_banner_sub_title)

    @Composable
    fun bpBannerBuyBlackPassPremium() = stringResource(R.string.bp_banner_buy_black_pass_premium)

    @Composable
    fun bpBannerMoreRewardInPremiumDeluxe() = stringResource(R.string.bp_banner_more_reward_in_premium_deluxe)

    @Composable
    fun bpBannerTitlePrize1() = stringResource(R.string.bp_banner_title_prize_1)
}
