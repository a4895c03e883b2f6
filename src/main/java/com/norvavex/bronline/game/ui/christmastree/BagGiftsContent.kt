/*
 * Draws a gift bag in three stacked layers: the bag's back image, a row of gift icons, then the
 * bag's front image. Box paints its children in declaration order, so the gifts sit over the back
 * and under the front, and appear to be inside the bag. Which gift icons are requested depends on
 * numberGifts.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import com.norvavex.bronline.R
import com.norvavex.bronline.game.core.extension.IfTrue

class BagGiftsContent(private val numberGifts: Int): ComposableContent {
    @Composable
    override fun invoke() {
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // Both bag images take 28% of the Box's maximum height and scale to fill that height
            // with their aspect ratio kept, so the front image lines up over the back.
            Image(
                painter = painterResource(R.drawable.ic_bag_back),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight(0.28f)
                    .align(Alignment.BottomCenter),
                contentScale = ContentScale.FillHeight,
            )

            // The offset shifts the row 11sdp left and 3sdp down after layout without changing its
            // measured size, on top of the 3sdp top padding.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = dimensionResource(R.dimen._3sdp))
                    .offset(
                        x = dimensionResource(R.dimen._minus11sdp),
                        y = dimensionResource(R.dimen._3sdp)
                    ),
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen._3sdp)),
                verticalAlignment = Alignment.Top
            ) {
                // The conditions are cumulative: numberGifts = 2 makes only the first two true,
                // zero or a negative value makes none true, and any value above 4 gives the same
                // result as 4.
                IfTrue(numberGifts >= 1, composableContent = GiftPackContent)
                IfTrue(numberGifts >= 2, composableContent = GiftBowContent)
                IfTrue(numberGifts >= 3, composableContent = GiftBerryContent)
                IfTrue(numberGifts >= 4, composableContent = GiftSnowQuestionPoint)
            }

            Image(
                painter = painterResource(R.drawable.ic_bag_front),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxHeight(0.28f),
                contentScale = ContentScale.FillHeight,
            )
        }
    }
}
