package com.norvavex.bronline.game.common.resources

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.norvavex.bronline.R

/** Texts the game's Compose screens build from resources and packet values. */
object StringResourceCompose {

    /** The player's own tree, or the server's shared tree with the server's name. */
    @Composable
    fun getChristmasTreeName(isChristmasTreePlayer: Boolean, serverName: String): AnnotatedString =
        if (isChristmasTreePlayer) AnnotatedString(stringResource(R.string.christmas_tree_name_for_player))
        else AnnotatedString("${stringResource(R.string.christmas_tree_hint_server_christmas_tree)} $serverName")
}
