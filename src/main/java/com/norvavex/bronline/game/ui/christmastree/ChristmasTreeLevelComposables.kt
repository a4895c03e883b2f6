/*
 * Provides one shared composable lambda that shows the localized Christmas tree level hint text,
 * centred in a TypographyStyle preset and limited to two lines.
 */
package com.norvavex.bronline.game.ui.christmastree

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

/**
 * The lambda is created once when the object initializes, so each caller gets the same instance
 * and no new lambda per composition.
 */
internal object ChristmasTreeLevelComposables {

    //region hint level.
    @JvmField
    val lambda1: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.christmas_tree_hint_level),
            style = TypographyStyle.montserratMedium9spOr7ssp(textAlign = TextAlign.Center),
            maxLines = 2
        )
    }
    //endregion
}
