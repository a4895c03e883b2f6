/*
 * Draws a play button by stacking a bordered background image with an uppercased label centered
 * over it. Callers pass resource ids for the image, the label string and the text color, plus the
 * border brush. This lets one composable render differently styled play buttons.
 */
package com.norvavex.bronline.game.ui.minigameevents

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

@Composable
fun MiniGameEventsPlayButtonContent(
    bgPlayBtn: Int,
    brush: Brush,
    btnPlayText: Int,
    playBtnTextColor: Int
){
    // The Box size comes from dimension resources, and its center alignment places the later-drawn
    // text over the middle of the image.
    Box(
        modifier = Modifier
            .width(dimensionResource(id = R.dimen._150wdp))
            .height(dimensionResource(id = R.dimen._50wdp)),
        contentAlignment = Alignment.Center
    ) {

        // The image is drawn first so the label paints on top of it. FillWidth scales the image to
        // the box width while keeping its aspect ratio.
        Image(
            painter = painterResource(id = bgPlayBtn),
            contentDescription = null,
            modifier = Modifier
                .border(
                    width = dimensionResource(id = R.dimen._1wdp),
                    brush = brush,
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen._5wdp))
                ),
            contentScale = ContentScale.FillWidth
        )

        // uppercase() uses the default locale, so the displayed label can differ in case from the
        // resource text.
        Text(
            text = stringResource(id = btnPlayText).uppercase(),
            // the text size is passed as a dimension resource id
            style = TypographyStyle.montserratBoldCustomSp(
                R.dimen._13wdp,
                colorResource(id = playBtnTextColor)
            )
        )
    }
}
