/*
 * Draws a centered info panel over a dimmed backdrop, with a title row and a close control above
 * content supplied by the caller. PanelInfoBlock wraps everything in FakeDialog tinted with the
 * black80 color. Inside it, a Column sized to a fraction of the available space stacks the header
 * row and then the content. The close control only forwards clicks to onCloseClick, so hiding the
 * panel is up to the caller. A landscape phone preview renders the panel with a sample title.
 */
package com.norvavex.bronline.game.ui.widget.block

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import com.norvavex.bronline.R
import com.norvavex.bronline.game.ui.widget.block.tutorial.PanelCloseIconLambda
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.other.FakeDialog

/**
 * Default fraction of the available width and height that the panel takes: 0.8 of a 640 by 360 dp
 * area gives 512 by 288 dp.
 */
internal const val FILL_PERCENT = 0.8f

@Composable
fun PanelInfoBlock(
    modifier: Modifier = Modifier,
    fillPercent: Float = FILL_PERCENT,
    backShape: Shape = RoundedCornerShape(dimensionResource(id = R.dimen._10sdp)),
    titleText: String = String.empty(),
    onCloseClick: () -> Unit,
    content: @Composable (() -> Unit),
) {
    FakeDialog(
        modifier = modifier,
        colorBackground = colorResource(id = R.color.black80)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Modifier order matters here. clip comes before background so the fill is rounded,
            // and the border reuses backShape to trace the same outline at half of _1sdp. padding
            // comes last so the header and content sit inside the border.
            Column(
                modifier = Modifier
                    .fillMaxSize(fillPercent)
                    .clip(backShape)
                    .background(colorResource(id = R.color.color_85_20212B))
                    .border(
                        width = dimensionResource(id = R.dimen._1sdp) / 2,
                        color = colorResource(id = R.color.color_B6BFD9),
                        shape = backShape,
                    )
                    .padding(dimensionResource(id = R.dimen._12sdp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The title is centered across the full row width, not within the space left
                    // beside the close control.
                    Text(
                        modifier = Modifier.align(Alignment.Center),
                        text = titleText,
                        style = TypographyStyle.montserratBold16spOr13ssp()
                    )

                    ClickAnimateBlock(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(dimensionResource(id = R.dimen._16sdp)),
                        onClick = onCloseClick,
                        content = PanelCloseIconLambda
                    )
                }
                // Caller content follows the header in the Column, so it starts below the title
                // row, aligned to the top-start.
                content()
            }
        }
    }
}

@Preview(
    device = "spec:width=360dp,height=640dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape",
    name = "Phone 360 x 640 Android small",
)
@Composable
fun PreviewPanelInfoBlock() {
    PanelInfoBlock(
        titleText = "Hello world",
        onCloseClick = {},
        content = { }
    )
}
