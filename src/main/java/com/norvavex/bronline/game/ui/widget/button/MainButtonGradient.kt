/*
 * Draws the main call-to-action button as a centred Row: an optional icon followed by the text, on
 * a rounded vertical gradient with an optional shadow. The aliased parameters default to each
 * other, so the later name (style, brush, onClick) is the one actually read. A caller passing only
 * the earlier name still gets its value through that default, but when both are passed the later
 * one wins.
 */
package com.norvavex.bronline.game.ui.widget.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

/**
 * The game's main button: [text] (after an optional [icon]) on a rounded gradient, with a shadow
 * unless [isWithShadow] is false. [background] and [brush] name the same gradient, as do
 * [textStyle] / [style] and [onClick] / [onButtonClick].
 */
@Composable
fun MainButtonGradient(
    modifier: Modifier = Modifier,
    text: String,
    textStyle: TextStyle = TypographyStyle.montserratBold12spOr9ssp(),
    style: TextStyle = textStyle,
    background: Brush = Brush.verticalGradient(listOf(colorResource(R.color.main_button_top), colorResource(R.color.main_button_bottom))),
    brush: Brush = background,
    isWithShadow: Boolean = true,
    @DrawableRes icon: Int? = null,
    onButtonClick: () -> Unit = {},
    onClick: () -> Unit = onButtonClick,
) {
    // A single shape is shared by the shadow and the background, so the shadow follows the rounded
    // corners.
    val shape = RoundedCornerShape(dimensionResource(R.dimen._4sdp))
    // The shadow comes before the background, so it is drawn beneath the gradient. Padding comes
    // last, so the gradient and the click area both cover it.
    Row(
        modifier = modifier
            .then(if (isWithShadow) Modifier.shadow(dimensionResource(R.dimen._3sdp), shape) else Modifier)
            .background(brush, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = dimensionResource(R.dimen._8sdp), vertical = dimensionResource(R.dimen._4sdp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null icon the text alone is centred. Otherwise a 4 sdp end gap separates the icon
        // from the text.
        icon?.let {
            Image(painterResource(it), contentDescription = null, modifier = Modifier.padding(end = dimensionResource(R.dimen._4sdp)))
        }
        // style is used, so it overrides textStyle whenever both are passed.
        Text(text = text, style = style)
    }
}
