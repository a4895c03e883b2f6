/*
 * Draws a yes/no confirmation block: a rounded, bordered surface with a centered row of two
 * gradient buttons underneath. The composable holds no state. Each button passes its click
 * straight to the caller's left or right callback, so the caller decides what yes and no mean.
 */
package com.norvavex.bronline.game.ui.admintools.adminpanel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle
import com.norvavex.bronline.game.ui.widget.button.MainButtonGradient

@Composable
fun ATConfirmation(
    modifier: Modifier = Modifier,
    onButtonLeftClick: () -> Unit,
    onButtonRightClick: () -> Unit
) {
    // Vertical gradient running from the first color at the top to the second at the bottom. Only
    // the yes button gets it; the no button uses MainButtonGradient's default background because
    // it passes no background argument.
    val goldGradient = Brush.verticalGradient(
        listOf(
            colorResource(id = R.color.gray_10_97),
            colorResource(id = R.color.dark_gray_10),
        )
    )

    // Centering the column's children puts the button row under the middle of the surface. The
    // caller's modifier sizes and places the whole column, not just the surface.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Corner radius comes from a dimension resource, and the outline is a fixed 1.03dp stroke
        // in the given color.
        Surface(
            modifier = Modifier,
            shape = RoundedCornerShape(dimensionResource(id = R.dimen._8sdp)),
            color = colorResource(id = R.color.dark_bg_smi_dialog_67),
            border = BorderStroke(
                Dp(1.03f),
                colorResource(id = R.color.color_B6BFD9)
            )
        ) {
        }
        // The buttons overlap the bottom edge of the surface above
        Row(
            modifier = Modifier.offset(y = dimensionResource(id = R.dimen._minus16sdp)),
            horizontalArrangement = Arrangement.Center
        ) {
            // The left button is yes. The 5sdp horizontal padding on each button leaves a 10sdp
            // gap between them. defaultMinSize only sets a floor of 100 by 32sdp, so a longer
            // label can widen the button.
            MainButtonGradient(
                modifier = Modifier
                    .padding(horizontal = dimensionResource(id = R.dimen._5sdp))
                    .defaultMinSize(
                        minWidth = dimensionResource(id = R.dimen._100sdp),
                        minHeight = dimensionResource(id = R.dimen._32sdp)
                    ),
                text = stringResource(id = R.string.common_yes),
                textStyle = TypographyStyle.montserratBold12spOr9ssp(),
                background = goldGradient,
                isWithShadow = false,
                onButtonClick = {
                    onButtonLeftClick()
                }
            )
            // The no button matches the yes button's size, padding and text style, and calls the
            // right callback.
            MainButtonGradient(
                modifier = Modifier
                    .padding(horizontal = dimensionResource(id = R.dimen._5sdp))
                    .defaultMinSize(
                        minWidth = dimensionResource(id = R.dimen._100sdp),
                        minHeight = dimensionResource(id = R.dimen._32sdp)
                    ),
                text = stringResource(id = R.string.common_no),
                textStyle = TypographyStyle.montserratBold12spOr9ssp(),
                isWithShadow = false,
                onButtonClick = {
                    onButtonRightClick()
                }
            )
        }
    }
}

/**
 * The preview passes empty lambdas, so clicking in the preview does nothing.
 */
@Preview(name = "ATConfirmation")
@Composable
fun PreviewATConfirmation() {
    ATConfirmation(
        onButtonLeftClick = { },
        onButtonRightClick = { }
    )
}
