/*
 * Renders a text button framed in a 1 sdp white border. Its font size and vertical padding come
 * from dimension resources, and its horizontal padding is fixed at 8 sdp.
 */
package com.norvavex.bronline.game.ui.widget.button

import androidx.annotation.DimenRes
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.sp
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

/** A text button framed by a thin white strip. */
@Composable
fun ButtonWhiteStrip(
    modifier: Modifier = Modifier,
    text: String,
    @DimenRes textSize: Int,
    @DimenRes paddingVertical: Int,
    onClick: () -> Unit = {},
) {
    // The dimension's dp value is reused as a number of sp, so a 12 dp dimension gives 12 sp text.
    // Border and click come before padding, so the frame and the touch area both include the
    // padding.
    Text(
        text = text,
        style = TypographyStyle.montserratBold12spOr9ssp().copy(fontSize = dimensionResource(textSize).value.sp),
        modifier = modifier
            .border(dimensionResource(R.dimen._1sdp), Color.White)
            .clickable(onClick = onClick)
            .padding(vertical = dimensionResource(paddingVertical), horizontal = dimensionResource(R.dimen._8sdp)),
    )
}
