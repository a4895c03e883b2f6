/*
 * Composable accessors for the Black Pass banner and Christmas tree texts, read from string
 * resources. Each must be called during composition, because stringResource reads the current
 * context's resources.
 */
package com.norvavex.bronline.game.common.resources

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.norvavex.bronline.R

/** The Compose screens' texts, built from the app's resources and packet values. */
object StringResourceCompose {
    /**
     * These four return plain Strings. Only the tree name is wrapped as an AnnotatedString: for a
     * server tree it is the hint text, one space, then the server name.
     */
    @Composable
    fun bpBannerSubTitle() = stringResource(R.string.bp_banner_sub_title)

    @Composable
    fun bpBannerBuyBlackPassPremium() = stringResource(R.string.bp_banner_buy_black_pass_premium)

    @Composable
    fun bpBannerMoreRewardInPremiumDeluxe() = stringResource(R.string.bp_banner_more_reward_in_premium_deluxe)

    @Composable
    fun bpBannerTitlePrize1() = stringResource(R.string.bp_banner_title_prize_1)

    /** The player's own tree, or the server's shared tree with the server's name. */
    @Composable
    fun getChristmasTreeName(isChristmasTreePlayer: Boolean, serverName: String): AnnotatedString =
        if (isChristmasTreePlayer) AnnotatedString(stringResource(R.string.christmas_tree_name_for_player))
        else AnnotatedString("${stringResource(R.string.christmas_tree_hint_server_christmas_tree)} $serverName")
}
