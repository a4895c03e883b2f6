/*
 * Renders one selectable game card for the mini-game events screen. The item, its list index, and
 * every modifier and text style are captured at construction. invoke draws them as a clickable
 * box: a remotely loaded background image sits underneath a column holding the header, a local
 * drawable, and the footer. Tapping anywhere on the box reports the item together with its index
 * to onSelectItem.
 */
package com.norvavex.bronline.game.ui.minigameevents

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import coil.compose.AsyncImage
import com.norvavex.bronline.game.core.extension.htmlTextToAnnotatedString
import com.norvavex.bronline.game.gui.minigameevents.data.MiniGameEventsChooseGameItem

/**
 * Every value drawn comes from private constructor properties, so showing a different item, index
 * or style needs a new instance.
 */
internal class MiniGameEventsGameCard(
    private val itemModifier: Modifier,
    private val interactionSource: MutableInteractionSource,
    private val onSelectItem: (MiniGameEventsChooseGameItem, Int) -> Unit,
    private val game: MiniGameEventsChooseGameItem,
    private val index: Int,
    private val imageBitmapModifier: Modifier,
    private val gameCardModifier: Modifier,
    private val isHalloweenEvent: Boolean,
    private val gameTitleModifier: Modifier,
    private val titleTextStyle: TextStyle,
    private val gameImageModifier: Modifier,
    private val bottomGameCardTextStyle: TextStyle
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        targetState: Boolean
    ) {
        // indication = null shows no ripple on press. Presses are still reported to the shared
        // interactionSource.
        Box(
            modifier = itemModifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    onSelectItem(
                        game,
                        index
                    )
                }
            ),
            contentAlignment = Alignment.Center
        ) {
            // Declared before the Column inside the Box, so it is drawn behind the card content.
            // Coil loads bgImageCurrent asynchronously, and nothing is shown until it arrives.
            AsyncImage(
                model = game.bgImageCurrent,
                contentDescription = null,
                modifier = imageBitmapModifier,
                contentScale = ContentScale.FillHeight,
            )

            // Top arrangement stacks the header, image and footer from the top edge, centred
            // horizontally.
            Column(
                modifier = gameCardModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ){
                // Only for the Halloween event is the header parsed as HTML into styled text.
                // Otherwise the raw string, including any markup, is shown as is.
                if(isHalloweenEvent)
                    Text(
                        text = game.header.htmlTextToAnnotatedString(),
                        modifier = gameTitleModifier,
                        style = titleTextStyle
                    )
                else
                    Text(
                        text = game.header,
                        modifier = gameTitleModifier,
                        style = titleTextStyle
                    )

                // painterResource needs game.image to be a drawable resource id resolvable at
                // composition time.
                Image(
                    painter = painterResource(id = game.image),
                    contentDescription = null,
                    modifier = gameImageModifier,
                    contentScale = ContentScale.FillHeight
                )
                // The footer has no modifier, so it takes only the size of its text and sits
                // directly below the image.
                Text(
                    text = game.footer,
                    style = bottomGameCardTextStyle
                )
            }
        }
    }

}
