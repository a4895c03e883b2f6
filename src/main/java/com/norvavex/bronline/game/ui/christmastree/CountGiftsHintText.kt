/*
 * Shows the count-gifts hint as centred text of at most two lines, in the shared small Montserrat
 * style. Callers use the object itself like a composable function, through its invoke operator.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

internal object CountGiftsHintText {

    //region text CountGifts.
    @Composable
    @JvmName("invoke")
    @JvmStatic
    operator fun invoke() {
        // Uses the same centered style and two-line cap as the other hint texts. Any extra text is
        // clipped.
        Text(
            text = stringResource(id = R.string.christmas_tree_hint_count_gifts),
            style = TypographyStyle.montserratMedium9spOr7ssp(textAlign = TextAlign.Center),
            maxLines = 2
        )
    }
    //endregion
}
