/*
 * Shows the gifts-from-levels hint as centred text capped at two lines, in the same style as the
 * count-gifts hint. Callers use the object itself as a composable through its invoke operator.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

/**
 * The style and line cap match CountGiftsHintText, so changing one without the other makes the two
 * hints look different.
 */
internal object GiftsFromLevelsHintText {

    //region text GiftsFromLevels.
    @Composable
    @JvmName("invoke")
    @JvmStatic
    operator fun invoke() {
        // Passing the bare Modifier behaves the same as the default. Text beyond two lines is
        // clipped because no overflow is set.
        Text(
            modifier = Modifier,
            text = stringResource(id = R.string.christmas_tree_hint_gifts_from_levels),
            style = TypographyStyle.montserratMedium9spOr7ssp(textAlign = TextAlign.Center),
            maxLines = 2
        )
    }
    //endregion
}
