/*
 * Shows a single text line with a fixed version label, the screen size in dp and the density in
 * dpi, filling the parent and inset from its start edge; a preview renders it.
 */
package com.norvavex.bronline.game.ui.widget.other

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import com.norvavex.bronline.R
import com.norvavex.bronline.game.theme.TypographyStyle

// shows the version with the screen size in dp and the density
@Composable
fun TestInfo(
    modifier: Modifier = Modifier
) {
    // All three values come from the current Configuration, read during composition.
    val sizeWidthDp = LocalConfiguration.current.screenWidthDp
    val sizeHeightDp = LocalConfiguration.current.screenHeightDp
    val sizeDpi = LocalConfiguration.current.densityDpi

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(start = dimensionResource(R.dimen._16sdp))
    ) {
        // For a 411 by 891 dp screen at 420 dpi, this reads "v14.0.14 Size dp - 411x891 Dpi -
        // 420".
        Text(
            text = "v14.0.14" +
                    " Size dp - $sizeWidthDp" +
                    "x$sizeHeightDp" +
                    " Dpi - $sizeDpi",
            style = TypographyStyle.montserratRegular7spOr5ssp()
        )
    }
}

@Composable
@Preview(name = "TestInfo")
fun PreviewTestInfo() {
    TestInfo()
}
